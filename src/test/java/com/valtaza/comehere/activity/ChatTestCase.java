package com.valtaza.comehere.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.valtaza.comehere.AppTestCase;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.services.AudioPlayService;
import com.valtaza.comehere.xmpp.BaseIQ;
import com.valtaza.comehere.xmpp.XmppHelper;
import com.valtaza.comehere.xmpp.XmppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Friends, chats and groups set up the way the app does it, for the chat tests. */
public abstract class ChatTestCase extends AppTestCase {
	/**
	 * Static, so the static helpers can register peers. All of them are closed and the list
	 * cleared after each test.
	 */
	private static final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

	/** The chat screen binds the voice player: binding hands over the created service's binder. */
	@Before
	public void bindAudioPlayService() {
		// A service built by Robolectric. Its binder is what the chat screen receives when it
		// binds, with no real service running.
		AudioPlayService audio = Robolectric.buildService(AudioPlayService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), AudioPlayService.class), audio.onBind(null));
	}

	/** A peer that also receives live: like the app's service it sends a second presence after login. */
	protected static XMPPConnection online(String uid, String nick) throws Exception {
		XMPPConnection conn = peer(uid, "pw", nick);
		// The extra presence matches the app's service. Without it the peer would not get live
		// messages like the app does.
		conn.sendPacket(new Presence(Presence.Type.available));
		peers.add(conn);
		return conn;
	}

	@After
	public void disconnectPeers() {
		for (XMPPConnection conn : peers) {
			close(conn);
		}
		peers.clear();
	}

	protected static String uid(XMPPConnection conn) {
		// The local part of the JID, for example "u1" from "u1@comehere/res".
		return conn.getUser().split("@")[0];
	}

	protected static DBApi db() {
		// A new DBApiImpl on each call, so it reads the database of whoever is logged in at that
		// moment.
		return new DBApiImpl(app(), App.getUid());
	}

	/** The pushes (type normal) a peer gets from now on. */
	protected static PacketCollector pushes(XMPPConnection conn) {
		// A collector only sees packets arriving after it is created. Create it before the action
		// that triggers the push.
		return conn.createPacketCollector(new MessageTypeFilter(Message.Type.normal));
	}

	/** The next push whose body contains the text. */
	protected static String nextPush(PacketCollector pushes, String text) {
		// Waits up to 10 s for each packet and skips pushes without the text. A timeout ends the
		// loop and fails.
		for (Message m; (m = (Message) pushes.nextResult(10000)) != null;) {
			if (m.getBody() != null && m.getBody().contains(text)) {
				return m.getBody();
			}
		}
		throw new AssertionError("no push with " + text);
	}

	/** Seeing the request, the peer accepts as the new-friends list does: subscribed, then its own subscribe. */
	private static void accept(XMPPConnection peer, PacketCollector requests, String uid) throws Exception {
		// The subscribe push is consumed first, so the answer goes out only after the request has
		// reached the peer.
		nextPush(requests, "\"subscribe\"");
		Presence ok = new Presence(Presence.Type.subscribed);
		ok.setTo(uid + "@comehere");
		peer.sendPacket(ok);
		// The peer's own roster entry sends its subscribe back, which makes the friendship mutual.
		peer.getRoster().createEntry(uid + "@comehere", null, null);
	}

	/** The app's user asks on the peer's profile screen; the peer accepts; the app's service adds the friend. */
	protected static void befriend(XMPPConnection peer) throws Exception {
		String uid = uid(peer);
		PacketCollector requests = pushes(peer);
		Intent profile = new Intent().putExtra("uid", uid).putExtra("nick", uid);
		Robolectric.buildActivity(UserDetailActivity.class, profile).setup().get()
				.findViewById(R.id.userdetail_add_friend).performClick();
		accept(peer, requests, App.getUid());
		// Friendship counts as made only once the app's service has stored the user.
		waitUntil("friend " + uid, () -> db().getUser(uid) != null);
	}

	/** Friends made beforehand (on another phone); then the app's first login, which loads the roster. */
	protected static MainActivity loginWithFriends(String uid, String nick, XMPPConnection... friends) throws Exception {
		XMPPConnection before = online(uid, nick);
		PacketCollector requests = pushes(before);
		for (XMPPConnection friend : friends) {
			PacketCollector asked = pushes(friend);
			// The resource is stripped off: roster entries and subscription presences use bare
			// JIDs.
			before.getRoster().createEntry(friend.getUser().split("/")[0], null, null);
			accept(friend, asked, uid);
			// The friend's subscribe back must be answered, and that answer seen by the friend,
			// before the next friend. The roster is then mutual when the app first logs in.
			nextPush(requests, "\"subscribe\"");
			Presence ok = new Presence(Presence.Type.subscribed);
			ok.setTo(friend.getUser().split("/")[0]);
			before.sendPacket(ok);
			nextPush(asked, "\"subscribed\"");
		}
		// Closed, so the app's login is the only session of this user.
		close(before);
		return loginFirstTime(uid, "pw");
	}

	/** Shows a tab of the main screen (0 chats, 1 contacts, 2 discover, 3 me). */
	protected static void tab(MainActivity main, int index) {
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		// Runs the pending tab change so the tab's views exist before they are looked up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The common settings, from the me tab. */
	protected static SettingCommonActivity commonSettings(MainActivity main) {
		tab(main, 3);
		main.findViewById(R.id.myselfSetting).performClick();
		follow(SettingActivity.class).findViewById(R.id.pref_common).performClick();
		return follow(SettingCommonActivity.class);
	}

	/** The row of a list that shows the text. */
	protected static View row(AbsListView list, String text) {
		// The list must create its rows before its children can be searched.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (visibleTexts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + visibleTexts(list));
	}

	/** Opens the chat with a friend: contacts tab, the friend's row, then the profile's send-message button. */
	protected static ChatActivity openChat(MainActivity main, String nick) {
		tab(main, 1);
		row((AbsListView) main.findViewById(R.id.elist), nick).performClick();
		UserDetailActivity profile = follow(UserDetailActivity.class);
		profile.findViewById(R.id.userdetail_sendmsg).performClick();
		return follow(ChatActivity.class);
	}

	/** My groups, from the contacts tab's header. */
	protected static JoinedRoomsActivity myGroups(MainActivity main) {
		tab(main, 1);
		main.findViewById(R.id.btn_group_talk).performClick();
		return follow(JoinedRoomsActivity.class);
	}

	/** A peer (the owner) asks for a group as the app's create screen does; returns the room once the app has it. */
	protected static String peerCreatesGroup(XMPPConnection owner, String nick, String... members) throws Exception {
		StringBuilder json = new StringBuilder("{\"uname\":\"" + uid(owner) + "\",\"nick\":\"" + nick
				+ "\",\"members\":[{\"uname\":\"" + uid(owner) + "\",\"nick\":\"owner\",\"role\":9}");
		for (String member : members) {
			json.append(",{\"uname\":\"").append(member).append("\",\"nick\":\"m").append(member).append("\"}");
		}
		String room = groupIq(owner, "com.valtaza.comehere.muc", "create", json + "]}");
		// Returns only once the app has stored the app user as a member, so callers can open the
		// group at once.
		waitUntil("the group in the app", () -> db().getRoomMember(room, App.getUid()) != null);
		return room;
	}

	/** A group request (com.valtaza.comehere.muc[#member]) from a peer; returns the reply's data. */
	protected static String groupIq(XMPPConnection from, String namespace, String action, String data) throws Exception {
		BaseIQ iq = new BaseIQ();
		iq.setType(IQ.Type.SET);
		iq.setElementName("groupchat");
		iq.setNamespace(namespace);
		iq.setAction(action);
		iq.setData(data);
		return XmppUtils.sendIQ(from, iq);
	}

	/** Ticks the friends in the group screen and confirms; the app then opens the group's chat. */
	protected static ChatActivity pick(AddMCFriendActivity screen, String... nicks) {
		for (String nick : nicks) {
			row((AbsListView) screen.findViewById(R.id.elist), nick).performClick();
		}
		screen.findViewById(R.id.addBtn).performClick();
		return follow(ChatActivity.class);
	}

	/**
	 * Waits until the app has handled all the peer sent so far: a message without subject (which the app
	 * ignores) reaches the app connection's listeners, which take packets one after another.
	 */
	protected static void handled(XMPPConnection peer) throws Exception {
		CountDownLatch seen = new CountDownLatch(1);
		// nanoTime makes the mark unique among the test's messages.
		String mark = "mark" + System.nanoTime();
		PacketListener listener = packet -> seen.countDown();
		XMPPConnection app = XmppHelper.getInstance().getConnection();
		// The listener is added before the mark is sent, so the mark cannot slip past it.
		app.addPacketListener(listener, packet -> packet instanceof Message && mark.equals(((Message) packet).getBody()));
		Message m = new Message(App.getUid() + "@comehere", Message.Type.chat);
		m.setBody(mark);
		peer.sendPacket(m);
		assertTrue("the app got the mark", seen.await(10, TimeUnit.SECONDS));
		app.removePacketListener(listener);
	}

	/** A chat message (text) from a peer to a user or group JID. */
	protected static void say(XMPPConnection from, String to, Message.Type type, String text) {
		Message m = new Message(to, type);
		// A subject is required: messages without one are ignored by the app, as handled() relies
		// on.
		m.setSubject("0");
		m.setBody(text);
		from.sendPacket(m);
	}

	/** Opens a group's chat from My groups. */
	protected static ChatActivity openGroup(MainActivity main, String nick) {
		ListView list = (ListView) myGroups(main).findViewById(R.id.lstv);
		View row = row(list, nick);
		// The click goes through the list with the row's own position, as the list's item listener
		// expects.
		list.performItemClick(row, list.getPositionForView(row), 0);
		return follow(ChatActivity.class);
	}

	/** The next chat or group message a peer gets. */
	protected static Message nextMessage(PacketCollector messages) {
		// Waits up to 10 s. A timeout gives null, which fails the test here.
		Message m = (Message) messages.nextResult(10000);
		assertNotNull("a message", m);
		return m;
	}
}
