/*
 * Exercises login from both entry screens. The login form shows a toast for each refusal: empty
 * fields, a malformed number, a wrong password and no network. The welcome screen reuses a saved
 * login. A saved login that still works reaches the main screen with the core service started and
 * the welcome buttons kept hidden. One the server refuses is cleared, so the following start shows
 * the buttons.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.services.CoreService;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.xmpp.XmppHelper;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LoginActivityTest extends MainTestCase {

	private static void login(LoginActivity screen, String uid, String pwd) {
		((TextView) screen.findViewById(R.id.userEditText)).setText(uid);
		((TextView) screen.findViewById(R.id.pwdEditText)).setText(pwd);
		screen.findViewById(R.id.loginButton).performClick();
	}

	@Test
	public void aFirstLoginStoresTheRosterAndProfilesThenStartsTheServiceAndMainScreen() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		String ann = newUid();
		loginWithFriends(ann, "Ann", bob);
		assertEquals(ann, App.getUid());
		assertEquals("Ann", db().getUser(ann).getNick());
		assertEquals("Bob", db().getUser(uid(bob)).getNick());
		// The no-local-data flag is cleared only after the login itself returns, so it is polled.
		waitUntil("the service's first presence", () -> !new PreferenceUtils(app(), ann).isNoLocalData());
	}

	@Test
	public void emptyOrBadInputAWrongPasswordAndNoNetworkAreRefused() throws Exception {
		String uid = newUid();
		createAccount(uid, "secret1", "Ann");
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(screen, uid, "");
		assertEquals("用户名或密码不能为空！", toast());
		login(screen, "12345678901", "secret1");
		assertEquals("用户名不能为非法的手机号", toast());
		login(screen, uid, "secret2");
		// The wrong password needs a server round trip, so this refusal is polled, while the two
		// before it come at once.
		waitUntil("the refusal", () -> "用户名或密码错误！".equals(toast()));

		ConnectivityManager networks = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the mobile and the wifi network are marked disconnected so none remains; the login
		// is then refused and no screen starts.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(networks).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		login(screen, uid, "secret1");
		assertEquals("没有可用网络", toast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void theNextStartLogsInWithTheSavedLogin() throws Exception {
		String uid = newUid();
		startLoggedIn(uid, "secret1", "Ann");
		close(XmppHelper.getInstance().getConnection());
		waitUntil("the lost connection", () -> !App.getInstance().isXmppConnected());
		// Clearing the uid leaves the saved login as its only source, so the uid assert below
		// proves the welcome screen restored it.
		App.setUid(null);

		WelcomeActivity next = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		follow(MainActivity.class);
		assertEquals(CoreService.class, runStartedServices().get(0).getClass());
		assertEquals(uid, App.getUid());
		assertTrue(XmppHelper.getInstance().getConnection().isAuthenticated());
		assertEquals(View.INVISIBLE, next.findViewById(R.id.loginimgbtn).getVisibility());
	}

	@Test
	public void aSavedLoginTheServerRefusesIsClearedSoTheStartAfterShowsTheButtons() throws Exception {
		String uid = newUid();
		startLoggedIn(uid, "secret1", "Ann");
		XMPPConnection other = elsewhere(uid, "secret1");
		// Changing the password from a second session makes the saved one wrong without touching
		// the app's stored login.
		other.getAccountManager().changePassword("secret2");

		WelcomeActivity next = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitUntil("the refusal", () -> "用户名或密码错误！".equals(toast()));
		// The refused login is removed from the preferences, so the welcome screen built next
		// finds nothing to reuse and shows its buttons.
		assertNull(new PreferenceUtils(app(), null).getLoginInfo());
		assertEquals(View.INVISIBLE, next.findViewById(R.id.loginimgbtn).getVisibility());
		WelcomeActivity after = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitUntil("the buttons", () -> after.findViewById(R.id.loginimgbtn).getVisibility() == View.VISIBLE);
		close(other);
	}
}
