/*
 * Tests how CoreService handles incoming messages, both sent by another account through the server
 * and fed directly to processPacket. A friend's chat message should be stored, counted as unread
 * and notified, and tapping the notification should open that chat. A per-chat mute or turning
 * receiving off should drop messages, and the notification's sound and vibration should follow the
 * settings. In group chats, delayed history and the room's echo of the user's own message should
 * be skipped. Accounts, logins, waits and stored-message lookups come from MainTestCase helpers.
 */
package com.valtaza.comehere.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.ChatActivity;
import com.valtaza.comehere.activity.MainTestCase;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.Chatroom;
import com.valtaza.comehere.bean.ChatroomMember;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.xmpp.XmppApiImpl;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CoreServiceTest extends MainTestCase {

	/** A text as the server hands it to the app's user. */
	private static Message delivered(String from, Message.Type type, String text) {
		// Addressed to the logged-in user's bare JID on the "comehere" domain, the same form the
		// server uses when it stores offline stanzas.
		Message m = new Message(App.getUid() + "@comehere", type);
		m.setFrom(from);
		m.setSubject("0");
		m.setBody(text);
		return m;
	}

	/**
	 * The role is kept as given; the group test passes 0 for Bob and 9 for Ann, the creator.
	 */
	private static ChatroomMember member(String uid, String nick, int role) {
		ChatroomMember m = new ChatroomMember();
		m.setUname(uid);
		m.setNick(nick);
		m.setRole(role);
		return m;
	}

	@Test
	public void aFriendsMessageIsStoredAndNotifiedAndTheNotificationOpensItsChat() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		String ann = newUid();
		loginWithFriends(ann, "Ann", bob);
		// Bob speaks only after the app no longer reports missing local data, which the wait label
		// ties to the first presence asking for all data.
		waitUntil("the first presence, asking for all data", () -> !new PreferenceUtils(app(), ann).isNoLocalData());

		say(bob, ann, "hello");
		waitUntil("the stored message", () -> stored(uid(bob)).contains("hello"));
		// Exactly one unread message, the "hello" just stored.
		assertEquals(1, db().getUnreadChatMsgCount());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The test reads the notification posted under id 1; the second test reads the same id.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Bob发来新消息！", shadowOf(n).getContentTitle());
		assertEquals("hello", shadowOf(n).getContentText().toString());
		// No preference is changed in this test, so both sound and vibration are expected to be
		// set.
		assertNotNull(n.sound);
		assertNotNull(n.vibrate);
		// The intent saved in the notification's PendingIntent is used to start ChatActivity; the
		// title check shows the tap leads to Bob's chat.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, tap).setup().get();
		assertEquals("Bob", ((TextView) chat.findViewById(R.id.titleText)).getText().toString());
	}

	@Test
	public void aMutedChatOrReceivingOffDropsMessagesAndTheNoticeFollowsSoundAndVibration() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		String ann = newUid();
		loginWithFriends(ann, "Ann", bob);
		// The service is built directly and fed packets, so no network is involved, and the
		// assertions right after the calls rely on each packet being handled before the next
		// preference change.
		CoreService service = Robolectric.buildService(CoreService.class).create().get();
		PreferenceUtils pref = new PreferenceUtils(app(), ann);
		// Only this chat is muted, so the first message should be dropped.
		pref.setNewMsgEnable(uid(bob), false);
		service.processPacket(delivered(bob.getUser(), Message.Type.chat, "muted"));
		pref.setNewMsgEnable(uid(bob), true);
		// With the chat unmuted but receiving off for the whole account, the second message should
		// be dropped too.
		pref.setReceiveEnable(false);
		service.processPacket(delivered(bob.getUser(), Message.Type.chat, "receiving off"));
		pref.setReceiveEnable(true);
		// Receiving is back on, but sound and vibration are off, so the third message should be
		// stored and notified silently.
		pref.setVoiceEnable(false);
		pref.setVibraEnable(false);
		service.processPacket(delivered(bob.getUser(), Message.Type.chat, "on"));
		// Exactly one stored message shows that both earlier ones were dropped rather than stored
		// without a notice.
		assertEquals(List.of("on"), stored(uid(bob)));
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("on", shadowOf(n).getContentText().toString());
		assertNull(n.sound);
		assertNull(n.vibrate);
	}

	@Test
	public void ownGroupEchoAndDelayedGroupHistoryAreSkipped() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		String ann = newUid();
		loginWithFriends(ann, "Ann", bob);
		Chatroom group = new Chatroom();
		group.setUname(ann);
		group.setNick("Ann、Bob");
		group.setMembers(List.of(member(uid(bob), "Bob", 0), member(ann, "Ann", 9)));
		// The room is created through the client API with Ann as owner; its returned name is
		// combined with the conference domain to form the room JID.
		String room = new XmppApiImpl().createRoom(group);
		String jid = room + "@conference.comehere";

		Message history = delivered(null, Message.Type.groupchat, "history");
		history.setTo(jid);
		// The delay extension marks this message as history, which the app should not store.
		history.addExtension(new DelayInformation(new Date()));
		bob.sendPacket(history);
		Message live = delivered(null, Message.Type.groupchat, "live");
		live.setTo(jid);
		bob.sendPacket(live);
		// History was sent before the live message on the same connection, so once "live" is
		// stored the history has been handled, and its absence below means it was skipped.
		waitUntil("the live message", () -> stored(room).contains("live"));
		// A groupchat whose sender resource is Ann's own uid stands for the room echoing her own
		// message; it is passed straight to processPacket and must not be stored.
		Robolectric.buildService(CoreService.class).create().get()
				.processPacket(delivered(jid + "/" + ann, Message.Type.groupchat, "my own"));
		assertEquals(List.of("live"), stored(room));
	}
}
