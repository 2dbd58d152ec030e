/*
 * Tests the "me" tab of the main screen for a logged-in user. It checks that the tab shows the
 * nickname, that the info screen lists both the nickname and the uid, and that the setting and QR
 * code entries open their screens. Tapping the photo should show a PleaseLookDialog rather than
 * start a screen.
 */
package com.valtaza.comehere.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.MainActivity;
import com.valtaza.comehere.activity.MeTestCase;
import com.valtaza.comehere.activity.MyCardActivity;
import com.valtaza.comehere.activity.PersonalInfoActivity;
import com.valtaza.comehere.activity.SettingActivity;
import com.valtaza.comehere.dialog.PleaseLookDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MyselfFragmentTest extends MeTestCase {

	@Test
	public void myTabShowsMeAndOpensMyScreens() throws Exception {
		String me = newUid();
		MainActivity main = startLoggedIn(me, "pw", "Alice");
		PersonalInfoActivity info = fromMyTab(main, R.id.myselfInfo, PersonalInfoActivity.class);
		assertEquals("Alice", ((TextView) main.findViewById(R.id.myselfNick)).getText().toString());
		// containsAll ignores order and any other texts on the screen, so this only requires that
		// the nickname and the uid both appear somewhere in the info screen's view tree.
		assertTrue(visibleTexts(info.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Alice", me)));

		fromMyTab(main, R.id.myselfSetting, SettingActivity.class);
		fromMyTab(main, R.id.myselfQRCode, MyCardActivity.class);
		main.findViewById(R.id.myselfPhoto).performClick();
		// getLatestDialog returns the last dialog Robolectric saw shown, so the photo tap must be
		// what showed it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof PleaseLookDialog);
	}
}
