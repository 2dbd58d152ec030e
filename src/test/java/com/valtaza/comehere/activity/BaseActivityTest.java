/*
 * Checks behaviour shared by the app's screens: a second login of the same account brings up the
 * conflict dialog, whose confirmation logs the user out, and a destroyed screen drops out of the
 * list of open screens.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.util.PreferenceUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class BaseActivityTest extends MainTestCase {

	@Test
	public void aLoginElsewhereShowsTheConflictDialogAndConfirmingLogsOut() throws Exception {
		String uid = newUid();
		MainActivity main = startLoggedIn(uid, "secret1", "Ann");
		// A second session of the same account with the same password is what brings up the
		// conflict.
		XMPPConnection other = elsewhere(uid, "secret1");
		waitUntil("the conflict dialog", () -> {
			Dialog shown = ShadowDialog.getLatestDialog();
			return shown != null && visibleTexts(shown.getWindow().getDecorView()).contains("账号登陆冲突！");
		});
		expectExit(MainTestCase::confirmDialog);
		// Confirming must clear the stored login and the current uid and finish the main screen.
		assertNull(new PreferenceUtils(app(), null).getLoginInfo());
		assertNull(App.getUid());
		assertTrue(main.isFinishing());
		close(other);
	}

	@Test
	public void aClosedScreenLeavesTheListOfOpenScreens() {
		ActivityController<UserRegistActivity> regist = Robolectric.buildActivity(UserRegistActivity.class).setup();
		assertTrue(BaseActivity.activityList.contains(regist.get()));
		regist.get().findViewById(R.id.backBtn).performClick();
		// The screen must leave the list once it has been taken through destroy, not merely when
		// back is pressed.
		regist.pause().stop().destroy();
		assertFalse(BaseActivity.activityList.contains(regist.get()));
	}
}
