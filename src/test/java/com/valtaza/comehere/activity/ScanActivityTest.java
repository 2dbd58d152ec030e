/*
 * Takes the QR code bitmap from my own card screen, paints it into a fake camera preview frame,
 * and checks that the scan screen decodes it and opens my profile. An all-zero frame sent first
 * shows that a frame without a code leaves the scanner open.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.valtaza.comehere.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public class ScanActivityTest extends MeTestCase {

	@Test
	public void myCardsCodeScannedOpensMyProfile() throws Exception {
		String me = newUid();
		MainActivity main = startLoggedIn(me, "pw", "Ann");
		MyCardActivity card = fromMyTab(main, R.id.myselfQRCode, MyCardActivity.class);
		Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.myQRCode)).getDrawable()).getBitmap();

		main.findViewById(R.id.addBtn).performClick();
		main.findViewById(R.id.menuScan).performClick();
		ScanActivity scan = follow(ScanActivity.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.preview_view))
				.getFakeSurfaceHolder();
		// The fake surface holder does not notify its callbacks, so surfaceCreated is called here
		// to let the scan screen open the camera and start the preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The screen's private camera field, read by reflection.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		assertEquals(true, shadowOf(camera).isPreviewing());
		// An all-zero 640 x 480 NV21 buffer, 1.5 bytes per pixel, carries no code.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertEquals(false, scan.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(code));

		UserDetailActivity profile = follow(UserDetailActivity.class);
		assertEquals(me, profile.getIntent().getStringExtra("uid"));
		assertEquals(true, scan.isFinishing());
	}

	/** A 640 x 480 preview frame (NV21: luminance first) of a white page holding the picture. */
	private static byte[] frame(Bitmap picture) {
		// 640 * 480 * 3 / 2 = 460800 bytes: 307200 luminance bytes, then the chroma half.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// 255 everywhere gives a white page around the picture.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < picture.getHeight(); y++) {
			for (int x = 0; x < picture.getWidth(); x++) {
				// Each pixel's red channel becomes its luminance, shifted 120 columns right and 40
				// rows down; a picture up to 520 x 440 stays inside the luminance plane.
				frame[(y + 40) * 640 + x + 120] = (byte) Color.red(picture.getPixel(x, y));
			}
		}
		return frame;
	}
}
