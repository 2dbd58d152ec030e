/*
 * Drives the personal info screen opened from the My tab with a freshly logged-in account. The
 * avatar test plays the camera, album and crop apps by handing results back through the shadow
 * activity, then checks the new avatar locally, on the server and in both image views. Another
 * test recreates the screen from saved state before the camera result arrives, and the last edits
 * nick, gender, signature and region through their result screens and checks both stores.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valtaza.comehere.R;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.xmpp.XmppApiImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Objects;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PersonalInfoActivityTest extends MeTestCase {

	@Test
	public void anAlbumPictureIsCroppedUploadedAndShownAsMyAvatar() throws Exception {
		String me = newUid();
		MainActivity main = startLoggedIn(me, "pw", "Alice");
		PersonalInfoActivity info = fromMyTab(main, R.id.myselfInfo, PersonalInfoActivity.class);
		// The HD avatar before the change, compared against to know when the upload has reached
		// the local database.
		String before = myLocalUser().getHdAvatar();
		// A photo taken with the camera goes to the crop screen from the file the camera wrote.
		info.findViewById(R.id.hand_rl).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cameraView).performClick();
		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera returns no data intent because it wrote to EXTRA_OUTPUT; the crop request
		// must point at that same uri.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				shadowOf(info).getNextStartedActivityForResult().intent.getData());

		info.findViewById(R.id.hand_rl).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.albumView).performClick();
		Intent album = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());

		// The album hands back a picture, the crop screen its 150 x 150 cut.
		File picture = new File(app().getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 300 px square, larger than the 150 px cut the crop result hands back.
			bitmap(300).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(picture), crop.getData());
		// The crop result carries the bitmap itself under the data extra, not a uri.
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(150)));

		waitUntil("the new avatar", () -> !Objects.equals(before, myLocalUser().getHdAvatar()));
		User onServer = new XmppApiImpl().getUserInfo(me);
		assertEquals(myLocalUser().getAvatar(), onServer.getAvatar());
		assertEquals(myLocalUser().getHdAvatar(), onServer.getHdAvatar());
		// The thumbnail in the my tab, the full picture when the avatar is tapped.
		myTab(main);
		// The thumbnail must end up 120 px wide and the full picture 150 px; waitAsTimePasses
		// advances the clock so Volley's delayed delivery runs.
		waitAsTimePasses("the thumbnail", () -> shownWidth((ImageView) main.findViewById(R.id.myselfAvatar)) == 120);
		info.findViewById(R.id.photo).performClick();
		ImageView full = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.image);
		waitAsTimePasses("the full picture", () -> shownWidth(full) == 150);
	}

	@Test
	public void aPhotoTakenWhileTheScreenWasRecreatedGoesToTheCrop() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Alice");
		PersonalInfoActivity info = fromMyTab(main, R.id.myselfInfo, PersonalInfoActivity.class);
		info.findViewById(R.id.hand_rl).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cameraView).performClick();
		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		// The system drops the screen while the camera app is open, and makes it again on return.
		Bundle state = new Bundle();
		// Saving and rebuilding from the bundle mimics the system dropping the screen; the
		// camera's output uri must survive in the saved state for the crop request to use it.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(info, state);
		PersonalInfoActivity again = Robolectric.buildActivity(PersonalInfoActivity.class, info.getIntent())
				.setup(state).get();
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				shadowOf(again).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void nickGenderSignatureAndRegionAreSavedOnTheServerAndLocally() throws Exception {
		String me = newUid();
		MainActivity main = startLoggedIn(me, "pw", "Alice");
		PersonalInfoActivity info = fromMyTab(main, R.id.myselfInfo, PersonalInfoActivity.class);

		info.findViewById(R.id.userinfo_name_rl).performClick();
		SetNickActivity nick = forResult(info, SetNickActivity.class);
		EditText nickText = (EditText) nick.findViewById(R.id.rename_edt);
		assertEquals("Alice", nickText.getText().toString());
		nickText.setText("Alicia");
		nick.findViewById(R.id.sureBtn).performClick();
		returnTo(info, nick);

		// Each field opens its own screen for a result, and returnTo waits for it to finish and
		// delivers the result before the next field is edited.
		info.findViewById(R.id.sex_rl).performClick();
		SetGenderActivity gender = forResult(info, SetGenderActivity.class);
		gender.findViewById(R.id.femaleBtn).performClick();
		returnTo(info, gender);

		info.findViewById(R.id.signature_rl).performClick();
		SetWhatsUpActivity signature = forResult(info, SetWhatsUpActivity.class);
		((EditText) signature.findViewById(R.id.changesign_edt)).setText("Out walking");
		signature.findViewById(R.id.sureBtn).performClick();
		returnTo(info, signature);

		info.findViewById(R.id.area_rl).performClick();
		SetAreaActivity area = forResult(info, SetAreaActivity.class);
		ListView list = (ListView) area.findViewById(R.id.provinceListView);
		// The list starts with provinces; clicking position 1 replaces its items with that
		// province's cities, and clicking position 1 again picks the city.
		assertEquals("山西", list.getItemAtPosition(1));
		list.performItemClick(null, 1, 1);
		assertEquals("大同", list.getItemAtPosition(1));
		list.performItemClick(null, 1, 1);
		returnTo(info, area);

		assertTrue(visibleTexts(info.getWindow().getDecorView()).containsAll(
				Arrays.asList("Alicia", me, "女", "山西 大同", "Out walking")));
		// The same values must be in the local database and on the server, with the female choice
		// stored as sex 0.
		for (User user : new User[] { myLocalUser(), new XmppApiImpl().getUserInfo(me) }) {
			assertEquals(Arrays.asList("Alicia", 0, "Out walking", "山西", "大同"), Arrays.asList(
					user.getNick(), user.getSex(), user.getSignature(), user.getProvince(), user.getCity()));
		}
	}

	private static Bitmap bitmap(int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		return bitmap;
	}

	private static int shownWidth(ImageView view) {
		// Yields -1 while no bitmap is shown, so the width waits keep polling instead of failing
		// on a cast.
		return view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
	}
}
