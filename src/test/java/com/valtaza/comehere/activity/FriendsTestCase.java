package com.valtaza.comehere.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.valtaza.comehere.AppTestCase;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** The friends screens as the app reaches them from its main screen, and the other user's client. */
public abstract class FriendsTestCase extends AppTestCase {
	/** The phone's address book, empty until a test adds contacts. */
	protected PhoneContacts phoneBook;
	/**
	 * Peers opened through readyPeer; all are closed after each test.
	 */
	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

	@Before
	public void installPhoneBook() {
		phoneBook = PhoneContacts.install();
	}

	@After
	public void closePeersAndPhoneBook() {
		for (XMPPConnection peer : peers) {
			close(peer);
		}
		phoneBook.shutdown();
	}

	/** Another user whose client has started (its second presence), so the server's pushes reach it. */
	protected XMPPConnection readyPeer(String uid, String nick) throws Exception {
		XMPPConnection peer = peer(uid, "pw", nick);
		// Without this presence the server's pushes do not reach the peer and awaitRosterPush
		// fails.
		peer.sendPacket(new Presence(Presence.Type.available));
		peers.add(peer);
		return peer;
	}

	protected static PacketCollector pushes(XMPPConnection peer) {
		return peer.createPacketCollector(new MessageTypeFilter(Message.Type.normal));
	}

	/** Waits for the server's roster push with that action. */
	protected static void awaitRosterPush(PacketCollector pushes, String action) {
		Message push;
		// Up to 10 s per wait; pushes with other actions are consumed and skipped, and the loop
		// ends on the first wait with nothing.
		while ((push = (Message) pushes.nextResult(10000)) != null) {
			// A plain text match on the quoted words, not parsed JSON, so the action must appear
			// quoted exactly as given.
			if (push.getBody().contains("\"roster\"") && push.getBody().contains("\"" + action + "\"")) {
				return;
			}
		}
		fail("no roster push " + action);
	}

	/** The peer answers the app's user with a subscription presence (what its client sends). */
	protected static void answer(XMPPConnection peer, Presence.Type type) {
		Presence presence = new Presence(type);
		// Sent to the app user's bare address, uid@comehere.
		presence.setTo(App.getUid() + "@comehere");
		peer.sendPacket(presence);
	}

	/** Friends as the app makes them: the request from the profile screen, the peer accepts. */
	protected static void befriend(XMPPConnection peer) throws Exception {
		// The uid is the local part of the peer's address.
		String uid = peer.getUser().split("@")[0];
		PacketCollector pushes = pushes(peer);
		Robolectric.buildActivity(UserDetailActivity.class,
				new Intent().putExtra("uid", uid).putExtra("nick", uid)).setup().get()
				.findViewById(R.id.userdetail_add_friend).performClick();
		// The peer answers only after the request has reached it; then it adds Ann to its roster
		// and waits for the server's "subscribed" push.
		awaitRosterPush(pushes, "subscribe");
		answer(peer, Presence.Type.subscribed);
		peer.getRoster().createEntry(App.getUid() + "@comehere", null, null);
		awaitRosterPush(pushes, "subscribed");
		// Stops this collector gathering the peer's packets for the rest of the test.
		pushes.cancel();
		// The new friend reaches the device's database asynchronously.
		waitUntil("friend " + uid, () -> db().getUser(uid) != null);
	}

	protected static DBApi db() {
		// A new DBApiImpl on each call, bound to whatever uid is logged in at that moment.
		return new DBApiImpl(app(), App.getUid());
	}

	/** The contacts tab (again: its list reloads when the tab is shown). */
	protected static ExpandableListView contacts(MainActivity main) {
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		// Clicking tab 0 and then tab 1 shows the contacts tab anew even when it is already
		// current, so its list reloads.
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		waitUntil("the contacts tab", () -> main.findViewById(R.id.elist) != null);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.elist);
		// The list's rows are created here, so getChildAt below can find them.
		shadowOf(list).populateItems();
		return list;
	}

	/** The row of a friend in the contacts list. */
	protected static View contactRow(ExpandableListView list, String nick) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// A friend row's only visible text is the nick, and it has an icon; every other row is
			// skipped.
			if (visibleTexts(list.getChildAt(i)).equals(Collections.singletonList(nick))
					&& list.getChildAt(i).findViewById(R.id.image_icon) != null) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + nick);
	}

	/** Contacts tab, "new friends" header; returns once the list is loaded. */
	protected static NewFriendsActivity newFriends(MainActivity main) {
		contacts(main).findViewById(R.id.btn_sear_add_friend).performClick();
		NewFriendsActivity screen = follow(NewFriendsActivity.class);
		// The list is loaded once the progress bar stops showing.
		waitUntil("the new friends", () -> screen.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		shadowOf((ListView) screen.findViewById(R.id.listview_new_friends)).populateItems();
		return screen;
	}

	/** Contacts tab, new friends, "add friends": the user search. */
	protected static UserSearchActivity userSearch(MainActivity main) {
		newFriends(main).findViewById(R.id.addFriendTv).performClick();
		return follow(UserSearchActivity.class);
	}

	/** Types the text and presses Enter. */
	protected static void search(UserSearchActivity screen, String text) {
		EditText box = (EditText) screen.findViewById(R.id.searchContent);
		box.setText(text);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}
}
