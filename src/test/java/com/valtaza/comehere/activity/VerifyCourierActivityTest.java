/*
 * Covers the courier verification page opened from the Find tab's courier menu, whose content
 * follows the stored review state: the form with four photo slots, pending review, failed, or
 * verified. takePhotos feeds the camera intent a real PNG file for each slot and waits for its
 * upload, and fill sets the text fields. decideCourier sets the review result so the page can be
 * opened again in its new state.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VerifyCourierActivityTest extends PlacesTestCase {
	/**
	 * A slot's photo button and delete button sit at the same index of these two arrays.
	 */
	private static final int[] PHOTOS = { R.id.photo1, R.id.photo2, R.id.photo3, R.id.photo4 };
	private static final int[] DELETES = { R.id.delete1, R.id.delete2, R.id.delete3, R.id.delete4 };

	/** The Find tab's courier menu, courier verification: the page of my verification's status. */
	private static VerifyCourierActivity verification(MainActivity main, String shown) {
		courierMenu(main, 1);
		VerifyCourierActivity page = follow(VerifyCourierActivity.class);
		// The page loads its state asynchronously, so the caller names a text that the expected
		// state shows, and this waits for it inside contentLayout.
		waitUntil(shown, () -> visibleTexts(page.findViewById(R.id.contentLayout)).contains(shown));
		return page;
	}

	/** Takes a photo for each slot with the camera; each is uploaded at once. */
	private static void takePhotos(VerifyCourierActivity form) throws Exception {
		for (int i = 0; i < 4; i++) {
			form.findViewById(PHOTOS[i]).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.cameraView).performClick();
			// The camera is not run: the test writes a 40x30 PNG to the output path the form asked
			// for, then returns RESULT_OK with no data, so the form must read the photo from that
			// path.
			Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
			View delete = form.findViewById(DELETES[i]);
			// The slot's delete button turning visible marks the end of that photo's upload.
			waitUntil("upload of photo " + (i + 1), () -> delete.getVisibility() == View.VISIBLE);
		}
	}

	private static void fill(VerifyCourierActivity form, String idCardNo) {
		((EditText) form.findViewById(R.id.realName)).setText("张三");
		((EditText) form.findViewById(R.id.idCardNo)).setText(idCardNo);
		((EditText) form.findViewById(R.id.company)).setText("顺风快递");
		((EditText) form.findViewById(R.id.staffNo)).setText("007");
	}

	/**
	 * Returns the HTTP status code for a path on the server's HTTP port, used to check the
	 * uploaded photos can be fetched.
	 */
	private static int served(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().getHttpPort() + "/" + path)
				.openConnection();
		return c.getResponseCode();
	}

	@Test
	public void aCourierSendsHisDataAndFourPhotosWaitsForReviewAndIsVerified() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		VerifyCourierActivity form = verification(main, "请上传4张证件照片");
		takePhotos(form);
		for (int i = 1; i <= 4; i++) {
			// The photos are served as uid_1.png to uid_4.png, in slot order.
			assertEquals(200, served("upload_serve/upload/image/" + App.getUid() + "_" + i + ".png"));
		}
		fill(form, "11010519491231002X");
		form.findViewById(R.id.confirm).performClick();
		waitUntil("the upload", form::isFinishing);
		assertEquals("上传成功！", toast());

		verification(main, "资料已提交，正在审核中，请耐心等待");
		decideCourier(App.getUid(), 2);
		VerifyCourierActivity verified = verification(main, "您已通过快递员资质验证");
		verified.findViewById(R.id.findRecipient).performClick();
		assertEquals(FindRecipientActivity.class.getName(),
				shadowOf(verified).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anIncompleteFormOrAWrongIdNumberIsNotSentAndAFailedOneCanBeRedone() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		VerifyCourierActivity form = verification(main, "请上传4张证件照片");
		fill(form, "11010519491231002X");
		form.findViewById(R.id.confirm).performClick();
		assertEquals("请完成资料后再提交", toast());

		takePhotos(form);
		// This number differs from the accepted one only in its last character, 1 instead of X,
		// and is refused.
		fill(form, "110105194912310021");
		form.findViewById(R.id.confirm).performClick();
		assertEquals("身份证号码不正确", toast());
		// Removing photo 2 leaves the form incomplete again, so even the accepted number is not
		// sent.
		form.findViewById(R.id.delete2).performClick();
		fill(form, "11010519491231002X");
		form.findViewById(R.id.confirm).performClick();
		assertEquals("请完成资料后再提交", toast());
		assertFalse(form.isFinishing());

		// Review result 1 leads to the failed page here, while 2 in the first test leads to the
		// verified one.
		decideCourier(App.getUid(), 1);
		VerifyCourierActivity failed = verification(main, "很抱歉，您的资料未通过审核");
		failed.findViewById(R.id.modifyData).performClick();
		// Redoing a failed submission starts from an empty form, with the photo slots and the name
		// field cleared.
		assertEquals(View.GONE, failed.findViewById(R.id.delete1).getVisibility());
		assertTrue(((EditText) failed.findViewById(R.id.realName)).getText().toString().isEmpty());
	}
}
