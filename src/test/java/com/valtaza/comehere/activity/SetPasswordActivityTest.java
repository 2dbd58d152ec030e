/*
 * Changes the password through the settings screens and checks the too-short, mismatch and
 * wrong-old-password cases by their toasts. A successful change logs out and clears the saved
 * login, and afterwards only the new password logs in.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.util.PreferenceUtils;

import org.junit.Test;

public class SetPasswordActivityTest extends MainTestCase {

	/**
	 * Fills the new and confirm fields, clicks confirm and returns the last toast; the caller sets
	 * the old password field.
	 */
	private static String change(SetPasswordActivity screen, String pwd, String again) {
		((TextView) screen.findViewById(R.id.newpwdEditText)).setText(pwd);
		((TextView) screen.findViewById(R.id.surepwdEditText)).setText(again);
		screen.findViewById(R.id.sureButton).performClick();
		return toast();
	}

	/** Logs in as uid with the password secret1 and opens 修改密码 from the settings. */
	private SetPasswordActivity openPasswordScreen(String uid) throws Exception {
		// The account's password is secret1, which the tests type as the old one.
		settings(startLoggedIn(uid, "secret1", "Ann")).findViewById(R.id.pref_common).performClick();
		follow(SettingCommonActivity.class).findViewById(R.id.modify_password).performClick();
		return follow(SetPasswordActivity.class);
	}

	@Test
	public void aChangedPasswordLogsOutAndOnlyTheNewOneLogsIn() throws Exception {
		String uid = newUid();
		SetPasswordActivity screen = openPasswordScreen(uid);
		((TextView) screen.findViewById(R.id.oldpwdEditText)).setText("secret1");
		// abc12 has 5 characters, one short of the minimum of 6.
		assertEquals("密码长度最低不得小于6位数,请重新输入", change(screen, "abc12", "abc12"));
		assertEquals("两次密码输入不一致,请重新输入", change(screen, "secret2", "secret3"));
		// All checks pass, so this change succeeds.
		change(screen, "secret2", "secret2");

		LoginActivity login = follow(LoginActivity.class);
		assertEquals("密码修改成功,请重新登陆", toast());
		// The saved login is cleared.
		assertNull(new PreferenceUtils(app(), null).getLoginInfo());
		TextView pwd = (TextView) login.findViewById(R.id.pwdEditText);
		pwd.setText("secret1");
		login.findViewById(R.id.loginButton).performClick();
		// Logging in answers later, so the test waits for the refusal toast.
		waitUntil("the refusal", () -> "用户名或密码错误！".equals(toast()));
		pwd.setText("secret2");
		login.findViewById(R.id.loginButton).performClick();
		follow(MainActivity.class);
		// The login screen keeps the uid in its user field.
		assertEquals(uid, ((TextView) login.findViewById(R.id.userEditText)).getText().toString());
	}

	@Test
	public void aWrongOldPasswordChangesNothing() throws Exception {
		String uid = newUid();
		SetPasswordActivity screen = openPasswordScreen(uid);
		// An empty old password and a wrong one give the same toast; the screen stays open and the
		// saved login is kept.
		assertEquals("原密码错误,请重新输入", change(screen, "secret2", "secret2"));
		((TextView) screen.findViewById(R.id.oldpwdEditText)).setText("secret3");
		assertEquals("原密码错误,请重新输入", change(screen, "secret2", "secret2"));

		assertFalse(screen.isFinishing());
		assertEquals(uid, new PreferenceUtils(app(), null).getLoginInfo().getUid());
	}
}
