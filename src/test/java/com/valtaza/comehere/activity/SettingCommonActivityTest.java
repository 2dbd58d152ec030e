/*
 * Walks the message notice, privacy and common settings screens, toggles each preference, and
 * reads the results back through PreferenceUtils for the logged-in uid. Clear-all is then checked
 * with confirm and with cancel against a chat that storedChat writes straight to the database, so
 * no peer has to be online.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.bean.chatmsg.TextChatMsg;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.util.PreferenceUtils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SettingCommonActivityTest extends MeTestCase {

	@Test
	public void noticePrivacyAndGeneralChoicesAreKeptAndClearAllWipesTheChats() throws Exception {
		String me = newUid();
		MainActivity main = startLoggedIn(me, "pw", "Ann");
		SettingActivity settings = fromMyTab(main, R.id.myselfSetting, SettingActivity.class);
		// Preferences are read for the uid me, the same store the settings screens write.
		PreferenceUtils pref = new PreferenceUtils(app(), me);

		// The device's notification sounds: the default one and the one the picker returns.
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		for (Uri sound : new Uri[] { Settings.System.DEFAULT_NOTIFICATION_URI, tone }) {
			// Empty media info for both sounds lets the shadow media player prepare either the
			// default sound or the picked one.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), sound), new ShadowMediaPlayer.MediaInfo());
		}
		settings.findViewById(R.id.pref_msg_notice).performClick();
		SettingMsgNoticeActivity notice = follow(SettingMsgNoticeActivity.class);
		// The first tap turns receiving off and hides the voice row; the second tap turns it on
		// again.
		notice.findViewById(R.id.pref_receive).performClick();
		assertEquals(View.GONE, notice.findViewById(R.id.pref_voice).getVisibility());
		notice.findViewById(R.id.pref_receive).performClick();
		notice.findViewById(R.id.pref_vibra).performClick();
		notice.findViewById(R.id.pref_ringtone).performClick();
		Intent picker = shadowOf(notice).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// The picker's result is fed back as if the user had chosen tone, whose URI is saved as
		// the ringtone string.
		shadowOf(notice).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// Expected: receiving on, voice on, vibration off after its one tap, and the picked tone.
		assertEquals(Arrays.asList(true, true, false, tone.toString()), Arrays.asList(pref.getReceiveEnable(),
				pref.getVoiceEnable(), pref.getVibraEnable(), pref.getRingtone()));

		settings.findViewById(R.id.pref_privacy).performClick();
		SettingPrivacyActivity privacy = follow(SettingPrivacyActivity.class);
		// One tap each leaves verification required true and searchable false.
		privacy.findViewById(R.id.pref_need_verify).performClick();
		privacy.findViewById(R.id.pref_searchable).performClick();
		assertEquals(Arrays.asList(true, false), Arrays.asList(pref.getNeedVerifyEnable(), pref.getSearchable()));

		settings.findViewById(R.id.pref_common).performClick();
		SettingCommonActivity common = follow(SettingCommonActivity.class);
		common.findViewById(R.id.pref_receiver_mode).performClick();
		// After one tap each, receiver mode and enter-to-send both read true.
		common.findViewById(R.id.pref_enter_send).performClick();
		assertEquals(Arrays.asList(true, true), Arrays.asList(pref.getReceiverModeEnable(), pref.getEnterSendEnable()));
		common.findViewById(R.id.pref_chat_bg).performClick();
		follow(SetChatBgActivity.class);

		// Stored only now, so clear-all has exactly one chat to remove.
		String bob = storedChat();
		common.findViewById(R.id.pref_clear_chat).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		// A fresh DBApiImpl for the current uid reads the same store the screen cleared.
		assertTrue(new DBApiImpl(app(), App.getUid()).getChatMsgList(bob).isEmpty());
	}

	@Test
	public void cancelOnClearAllKeepsTheChats() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		SettingActivity settings = fromMyTab(main, R.id.myselfSetting, SettingActivity.class);
		String bob = storedChat();
		settings.findViewById(R.id.pref_common).performClick();
		SettingCommonActivity common = follow(SettingCommonActivity.class);
		common.findViewById(R.id.pref_clear_chat).performClick();
		assertEquals("您确定要删除所有聊天记录吗？",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlgText)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		// Cancel keeps the one stored message.
		assertEquals(1, new DBApiImpl(app(), App.getUid()).getChatMsgList(bob).size());
	}

	/** A chat with a friend as the app stores it (the history that clear-all removes); returns its id. */
	private static String storedChat() {
		// Opened for App.getUid, the logged-in user's database, which clear-all empties.
		DBApiImpl db = new DBApiImpl(app(), App.getUid());
		User bob = new User();
		// A fresh uid serves as both the friend's name and the chat id, so each call makes a
		// separate chat.
		bob.setUname(newUid());
		bob.setNick("Bob");
		db.addUser(bob);
		TextChatMsg hi = new TextChatMsg();
		hi.setCid(bob.getUname());
		hi.setUname(bob.getUname());
		// Marked as received, with Bob as sender.
		hi.setCome(true);
		hi.setTime(System.currentTimeMillis());
		hi.setContent("hi");
		db.addChatMsg(hi);
		return bob.getUname();
	}
}
