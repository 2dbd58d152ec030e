/*
 * Shows a chat image full-screen, where it can be dragged and pinch-zoomed and is closed with a
 * tap. When isCome() is true the bitmap comes from ImgCache or is downloaded by a ServiceTask
 * (doInBackground, then onPostExecute); otherwise it is decoded from a local path. initImage
 * scales the bitmap to fit the display, never above 1, and centers it. Touch events rebuild the
 * shared matrix from savedMatrix, the snapshot taken when the gesture started, and checkView then
 * clamps the zoom and re-aligns the edges through center().
 */
package com.valtaza.comehere.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.AppException;
import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.chatmsg.ImageChatMsg;
import com.valtaza.comehere.cache.ImgCache;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.util.FileUtils;
import com.valtaza.comehere.util.HttpUtils;
import com.valtaza.comehere.util.Utils;

import java.io.IOException;

public class ShowImgActivity extends BaseActivity implements
		View.OnTouchListener, ServiceTaskCallback {

	public static final String IMG_PATH = FileUtils.getAbsolutePath(Constant.IMG_DIR);

	private ImageView imgv;
	private Bitmap bm;
	private String imgUrl;

	private int displayHeight;
	private int displayWidth;
	private int imgWidth;
	private int imgHeight;
	
	/**
	 * point0 is where the first finger went down. It is both the drag origin and the reference for
	 * tap detection. pointM is the midpoint of the two fingers, used as the zoom pivot.
	 */
	private PointF point0 = new PointF();
	private PointF pointM = new PointF();
	/**
	 * oldDist is the finger spacing when the zoom started, and a move scales by newDist / oldDist.
	 * Spacings of ZOOM_MIN_SPACE or less are ignored, which keeps the ratio from blowing up on a
	 * near-zero divisor.
	 */
	private float oldDist;
	private final float ZOOM_MIN_SPACE = 10f;
	
	private final int NONE = 0;
	private final int DRAG = 1;
	private final int ZOOM = 2;
	/**
	 * Picks what ACTION_MOVE does: translate, scale, or nothing.
	 */
	private int mode = NONE;
	
	/**
	 * matrix is the live transform given to the ImageView. savedMatrix is its state when the
	 * gesture began, so each move starts again from that snapshot instead of compounding earlier
	 * moves.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	
	/**
	 * minScale is replaced in initImage by the fit scale. Zooming beyond maxScale is undone in
	 * checkView.
	 */
	private float minScale = 1f;
	private float maxScale = 10f;
	private float currentScale = 1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_img);
		initViews();
		// initData needs imgv, which initViews sets, so it must run second.
		initData();
	}

	private void initData () {
		int[] display = Utils.getDisplayMetrics(this);
		displayHeight = display[0];
		displayWidth = display[1];
		// Requires extras carrying a Serializable ImageChatMsg under "chatMsg".
		ImageChatMsg imageChatMsg = (ImageChatMsg) getIntent().getExtras().
				getSerializable("chatMsg");
		Log.d(TAG, "imageMsg = " + imageChatMsg.toString());
		if (imageChatMsg.isCome()) {
			imgUrl = RestImpl.SERVER_ADRESS + "upload_serve/upload/" + imageChatMsg.getUrl();
			// A cache hit shows the image at once. A miss starts the download, and onPostExecute
			// calls initImage later.
			if ((bm = ImgCache.INSTANCE.getBitmap(imgUrl)) == null) {
				new ServiceTask(this, "下载图片中...", true).execute();
			} else {
				initImage();
			}
		} else {
			String path = imageChatMsg.getPath();
			// A local file that fails to decode shows bad_img instead.
			if ((bm = BitmapFactory.decodeFile(path)) == null) {
				imgv.setImageResource(R.drawable.bad_img);
			} else {
				initImage();
			}
		}
	}
	
	private void initImage() {
		// A null bitmap, for example after a failed download, shows bad_img as the background and
		// skips the matrix setup.
		if (bm == null) {
			imgv.setBackgroundResource(R.drawable.bad_img);
			return;
		}
		imgWidth = bm.getWidth();
		imgHeight = bm.getHeight();
		imgv.setImageBitmap(bm);
		// Example: a 1080×1920 display and a 2160×1920 image give scalex 0.5 and scaley 1.0, so
		// the scale is 0.5. center() must follow setScale because it reads the scaled bounds.
		minScale = getMinScale();
		matrix.setScale(minScale, minScale);
		center();
		imgv.setImageMatrix(matrix);
	}

	private void initViews() {
		imgv = (ImageView) findViewById(R.id.imgv);
		imgv.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView imgv = (ImageView) v;
		// ACTION_MASK strips the pointer-index bits, so second-finger down and up events match
		// their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			point0.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_UP:
			if (isClick(event.getX(), event.getY())) {
				finish();
			}
			break;
		// Lifting one of two fingers ends the gesture. The remaining finger does nothing until a
		// new ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Zoom starts only if the fingers are more than 10 px apart; otherwise the mode stays
			// DRAG.
			oldDist = spacing(event);
			if (oldDist > ZOOM_MIN_SPACE) {
				savedMatrix.set(matrix);
				setMidPoint(event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			whenMove(event);
			break;
		default:
			break;
		}
		imgv.setImageMatrix(matrix);
		checkView();
		// Returning true consumes ACTION_DOWN, which is what keeps the later MOVE and UP events
		// coming to this listener.
		return true;
	}

	/**
	 * A tap needs both axes within 10 px of the down point. Down at (100,100) and up at (105,108)
	 * is a tap; up at (100,115) is not.
	 */
	private boolean isClick(float x, float y) {
		if (Math.abs(point0.x - x) > 10 || Math.abs(point0.y - y) > 10) {
			return false;
		}
		return true;
	}
	
	private void whenMove (MotionEvent event) {
		switch(mode) {
		case DRAG:
			// Translates by the total offset since ACTION_DOWN, applied to the snapshot, so
			// repeated MOVE events don't add up.
			matrix.set(savedMatrix);
			matrix.postTranslate(event.getX() - point0.x, 
					event.getY() - point0.y);
			break;
		case ZOOM:
			float newDist = spacing(event);
			if (newDist > ZOOM_MIN_SPACE) {
				matrix.set(savedMatrix);
				// Example: oldDist 200 and newDist 300 give 1.5, so the image grows by half around
				// the finger midpoint.
				float sxy = newDist / oldDist;
				matrix.postScale(sxy, sxy, pointM.x, pointM.y);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads pointers 0 and 1, so it is only called while two fingers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
	
	private void setMidPoint(MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		pointM.set(x / 2, y / 2);
	}
	
	// 使图片始终正中心
	private void center() {
		float tx = 0;
		float ty = 0;
		RectF rect = new RectF(0, 0, imgWidth, imgHeight);
		matrix.mapRect(rect);
		float width = rect.width();
		float height = rect.height();
		if (width < displayWidth) {
			tx = displayWidth / 2 - width / 2 - rect.left;
		} else if (rect.left > 0) {
			tx = -rect.left;
		} else if (rect.right < displayWidth) {
			tx = displayWidth - rect.right;
		}
		if (height < displayHeight) {
			ty = displayHeight / 2 - height / 2 - rect.top;
		} else if (rect.top > 0) {
			ty = -rect.top;
		} else if (rect.bottom < displayHeight) {
			ty = displayHeight - rect.bottom;
		}
		matrix.postTranslate(tx, ty);
	}
	
	private float getMinScale() {
		// The float casts avoid integer division. Taking the smaller ratio fits both axes, and the
		// cap of 1 stops small images from being enlarged.
		float scalex = ((float)displayWidth) / imgWidth;
		float scaley = ((float)displayHeight) / imgHeight;
		float minScale = scalex < scaley ? scalex : scaley;
		return minScale > 1 ? 1 : minScale;
	}
	
	// 控制范围
	private void checkView() {
		// Limits apply only while zooming. Below minScale the matrix becomes a pure scale, with
		// its translation dropped and restored by center(). Above maxScale the matrix reverts to
		// savedMatrix.
		currentScale = this.getCurrentScale();
		if (mode == ZOOM) {
			if (currentScale < minScale) {
				matrix.setScale(minScale, minScale);
			}
			if (currentScale > maxScale) {
				matrix.set(savedMatrix);
			}
		}
		// Runs after every event, drags included, so the image can't be pulled away from the
		// screen edges.
		center();
	}
	
	private float getCurrentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// MSCALE_X equals the zoom only because the matrix is never rotated or skewed.
		return values[Matrix.MSCALE_X];
	}

	@Override
	public Result doInBackground(Object value, int taskId) {
		Result result = new Result();
		try {
			// This runs off the UI thread. Only the result fields are handed back, and what = EXCEPTION
			// marks a failure.
			bm = HttpUtils.getBitmap(imgUrl);
			// Caching under imgUrl lets the next opening of the same message skip the download.
			// Only IOException is caught below.
			ImgCache.INSTANCE.putBitmap(imgUrl, bm);
			result.what = Result.RESULT;
		} catch (IOException e) {
			e.printStackTrace();
			result.what = Result.EXCEPTION;
			result.obj = new AppException();
		}
		return result;
	}

	@Override
	public void onPostExecute(Result result, int taskId) {
		if (result.what == Result.EXCEPTION) {
			handleException((Exception) result.obj);
		} else {
			// initImage also covers a null bitmap.
			initImage();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the bitmap reference and detaches it from the view.
		if (bm != null && imgv != null) {
			bm = null;
			imgv.setImageBitmap(null);
		}
	}

}
