/*
 * Walks the three-step sign-up: number entry, SMS code check and account details, with the texted
 * codes read back through smsCode. The tests cover the path into the main screen and refused
 * numbers and codes. They also cover the one-minute resend limit whose time and number are kept
 * through PreferenceUtils, the back-key confirmation on the code screen, and validation of
 * password and nick.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.services.CoreService;
import com.valtaza.comehere.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UserRegistActivityTest extends MainTestCase {

	/**
	 * Sets the password, its repeat and the nick, then presses enter; each validation case calls
	 * it once and reads the toast that follows.
	 */
	private static void fill(AddUserInfoActivity screen, String pwd, String again, String nick) {
		((TextView) screen.findViewById(R.id.edt_password)).setText(pwd);
		((TextView) screen.findViewById(R.id.edt_password_again)).setText(again);
		((TextView) screen.findViewById(R.id.edt_nick)).setText(nick);
		screen.findViewById(R.id.btn_enter).performClick();
	}

	@Test
	public void registersWithTheTextedCodeAndOpensTheMainScreen() throws Exception {
		String uid = newUid();
		fromWelcome(R.id.regimgbtn);
		UserRegistActivity regist = follow(UserRegistActivity.class);
		// One digit more than the number is dialled, and the phone field must still read just the
		// number, so the extra trailing 9 is dropped.
		dial(regist, uid + "9");
		assertEquals(uid, ((TextView) regist.findViewById(R.id.edt_phone)).getText().toString());
		regist.findViewById(R.id.btn_regist).performClick();
		// The number is confirmed in a dialog before the code is sent.
		confirmDialog();

		CheckVerifCodeActivity check = follow(CheckVerifCodeActivity.class);
		dial(check, smsCode(uid));
		check.findViewById(R.id.btn_next_step).performClick();
		AddUserInfoActivity info = follow(AddUserInfoActivity.class);
		info.findViewById(R.id.radiobutton1).performClick();
		fill(info, "secret1", "secret1", "Ann");

		follow(MainActivity.class);
		assertEquals(CoreService.class, runStartedServices().get(0).getClass());
		assertEquals("Ann", db().getUser(uid).getNick());
		// Choosing radiobutton1 is stored as sex 1.
		assertEquals(1, db().getUser(uid).getSex());
		// A finished sign-up also saves the login, so the uid is read back from preferences.
		assertEquals(uid, new PreferenceUtils(app(), null).getLoginInfo().getUid());
	}

	@Test
	public void badNumbersAndWrongCodesAreRefused() throws Exception {
		String uid = newUid();
		UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
		regist.findViewById(R.id.btn_regist).performClick();
		// With an empty number field the register button shows no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
		// Eleven digits, but refused by the number format check.
		dial(regist, "12345678901");
		regist.findViewById(R.id.btn_regist).performClick();
		assertEquals("手机号格式不对", toast());

		// Eleven presses of the delete button clear the eleven digits typed above before a valid
		// number is dialled.
		for (int i = 0; i < 11; i++) {
			regist.findViewById(R.id.btn_cancel).performClick();
		}
		dial(regist, uid);
		regist.findViewById(R.id.btn_regist).performClick();
		confirmDialog();
		CheckVerifCodeActivity check = follow(CheckVerifCodeActivity.class);
		check.findViewById(R.id.btn_next_step).performClick();
		assertEquals("内容不能为空", toast());
		// The wrong code's digit differs from the real code's first digit: a real code starting
		// with 0 gives 11111, any other gives 00000.
		String wrong = smsCode(uid).startsWith("0") ? "11111" : "00000";
		dial(check, wrong);
		check.findViewById(R.id.btn_next_step).performClick();
		// Five digits fail the length rule before any server call.
		assertEquals("验证码为6位数字", toast());
		// One more of the same digit is appended to the five, making six, for example 111111,
		// whose first digit differs from the real code, so the server must refuse it.
		dial(check, wrong.substring(0, 1));
		check.findViewById(R.id.btn_next_step).performClick();
		waitUntil("the server's answer", () -> "验证码错误".equals(toast()));
		// None of the refusals starts another screen.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void aCodeIsTextedOnlyOnceAMinuteAndResentAfterTheCountdown() throws Exception {
		String uid = newUid();
		UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
		dial(regist, uid);
		// Recording a send 58 seconds ago for this same number puts the new request inside the
		// minute, so no code is texted and smsCode stays null.
		new PreferenceUtils(app(), null).setSendCodeTime(System.currentTimeMillis() - 58000);
		new PreferenceUtils(app(), null).setSendCodeMobile(uid);
		regist.findViewById(R.id.btn_regist).performClick();
		confirmDialog();
		CheckVerifCodeActivity check = follow(CheckVerifCodeActivity.class);
		assertNull(smsCode(uid));

		View again = check.findViewById(R.id.btn_send_code_again);
		// The resend button appears only once the countdown for the rest of the minute ends.
		waitUntil("the end of the countdown", () -> again.getVisibility() == View.VISIBLE);
		again.performClick();
		waitUntil("a new code", () -> smsCode(uid) != null);
		// After a resend the countdown text shows again.
		assertEquals(View.VISIBLE, check.findViewById(R.id.tv_msg_time).getVisibility());
	}

	@Test
	public void theBackKeyAsksFirstAndAnotherNumberWithinTheMinuteGetsItsOwnCode() throws Exception {
		String first = newUid();
		String second = newUid();
		fromWelcome(R.id.regimgbtn);
		UserRegistActivity regist = follow(UserRegistActivity.class);
		dial(regist, first);
		regist.findViewById(R.id.btn_regist).performClick();
		confirmDialog();
		CheckVerifCodeActivity check = follow(CheckVerifCodeActivity.class);
		assertNotNull(smsCode(first));
		// The first back press only opens a confirm dialog; cancelling keeps the screen, and a
		// second back press that is confirmed finishes it.
		check.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		check.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(check.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		assertFalse(check.isFinishing());
		check.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		check.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		confirmDialog();
		assertTrue(check.isFinishing());

		// The register screen underneath still holds the first number, so its eleven digits are
		// cleared first.
		for (int i = 0; i < 11; i++) {
			regist.findViewById(R.id.btn_cancel).performClick();
		}
		dial(regist, second);
		regist.findViewById(R.id.btn_regist).performClick();
		confirmDialog();
		CheckVerifCodeActivity again = follow(CheckVerifCodeActivity.class);
		// Within the minute of the first code, a different number still gets a code of its own,
		// and the title shows it after the +86 prefix.
		assertEquals("+86 " + second, ((TextView) again.findViewById(R.id.titleText)).getText().toString());
		assertNotNull(smsCode(second));
	}

	@Test
	public void badAccountDataAndATakenNumberAreRefused() throws Exception {
		String uid = newUid();
		// The number is registered before the details form opens, so the last, valid fill must be
		// refused by the server.
		createAccount(uid, "secret1", "Ann");
		// The details form reads the already checked number from the mobileNum extra.
		Intent checked = new Intent().putExtra("mobileNum", uid);
		AddUserInfoActivity info = Robolectric.buildActivity(AddUserInfoActivity.class, checked).setup().get();
		fill(info, "", "", "Bea");
		assertEquals("密码不能为空", toast());
		// Five characters is under the six-character minimum.
		fill(info, "12345", "12345", "Bea");
		assertEquals("密码不能少于6位", toast());
		fill(info, "secret2", "secret3", "Bea");
		assertEquals("两次输入的密码不同", toast());
		fill(info, "secret2", "secret2", "");
		assertEquals("昵称不能为空", toast());

		fill(info, "secret2", "secret2", "Bea");
		waitUntil("the server's answer", () -> "已被注册".equals(toast()));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
