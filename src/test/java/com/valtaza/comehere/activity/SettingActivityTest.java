/*
 * The exit preference opens a dialog with two choices. Log out clears the saved login and the
 * app's uid, finishes the main screen, stops CoreService and starts again at the welcome screen.
 * Exit ends the app but keeps the saved login.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.services.CoreService;
import com.valtaza.comehere.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingActivityTest extends MainTestCase {

	@Test
	public void logOutClearsTheLoginAndStartsAgainAtTheSplash() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "secret1", "Ann");
		settings(main).findViewById(R.id.pref_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.logout).performClick();
		assertNull(new PreferenceUtils(app(), null).getLoginInfo());
		assertNull(App.getUid());
		assertTrue(main.isFinishing());
		// The application's shadow records stopped services; the first one recorded must be
		// CoreService.
		assertEquals(CoreService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

		WelcomeActivity welcome = follow(WelcomeActivity.class);
		// The welcome screen shows its buttons only later, so the test waits for them.
		waitUntil("the buttons", () -> welcome.findViewById(R.id.loginimgbtn).getVisibility() == View.VISIBLE);
	}

	@Test
	public void exitEndsTheAppAndKeepsTheLogin() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "secret1", "Ann");
		settings(main).findViewById(R.id.pref_exit).performClick();
		View exit = ShadowDialog.getLatestDialog().findViewById(R.id.exit);
		// The click goes through expectExit because this choice ends the app.
		expectExit(exit::performClick);
		assertNotNull(new PreferenceUtils(app(), null).getLoginInfo());
		assertTrue(main.isFinishing());
	}
}
