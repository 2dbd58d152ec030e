/*
 * Scans QR codes from the live camera preview. The camera opens once the preview surface exists
 * and the activity is resumed, and each preview frame goes to ZXing's QR reader. The first
 * successful decode closes the camera and opens UserDetailActivity with the decoded text as "uid".
 * The camera is released on pause and when the surface is destroyed.
 */
package com.valtaza.comehere.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valtaza.comehere.R;
import com.valtaza.comehere.util.UIHelper;

/**
 * 扫一扫：相机预览的每一帧用 ZXing 解码，扫到的用户名（我的名片里的二维码）打开该用户的资料页。
 */
public class ScanActivity extends BaseActivity implements View.OnClickListener,
		SurfaceHolder.Callback, Camera.PreviewCallback {
	private Button backBtn;
	private TextView titleText;
	private SurfaceView previewView;
	private Camera camera;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; onResume opens the camera itself only
	 * when this is true, otherwise surfaceCreated does it.
	 */
	private boolean hasSurface;
	/**
	 * A single reader is reused for every frame and reset after each attempt.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("扫一扫");
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		previewView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 预览界面已存在（如从对话框返回）时直接打开相机，否则等 surfaceCreated
		if (hasSurface) {
			openCamera(previewView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	private void openCamera(SurfaceHolder holder) {
		// onResume and surfaceCreated can both reach here in one resume, so an already open camera
		// is left as it is instead of being opened twice.
		if (camera != null) {
			return;
		}
		try {
			// Camera.open() with no argument opens the first back-facing camera; any failure while
			// opening or starting the preview releases what was acquired and shows a toast.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			closeCamera();
			UIHelper.toast(this, "无法打开相机");
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The preview callback is removed first, so no more frames are delivered once the
			// camera is stopped and released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// 预览帧是 NV21，前 width*height 字节是亮度
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop rectangle is the whole preview, starting at left 0 and top 0, and false means
		// no mirroring; a 640x480 preview, for example, is scanned as one 640x480 luminance image.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			// decode throws a ReaderException when no code is found, so only a successful read
			// reaches the navigation below.
			String uid = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// The camera is closed before navigating, so later frames are not decoded and a second
			// profile page is not started.
			closeCamera();
			Intent intent = new Intent(this, UserDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		} catch (ReaderException e) {
			// 这一帧里没有二维码，等下一帧
		} finally {
			// Runs after every attempt, successful or not, so no reader state carries over to the
			// next frame.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		closeCamera();
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		}
	}
}
