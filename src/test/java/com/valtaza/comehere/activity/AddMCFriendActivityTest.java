/*
 * Exercises the screen that picks friends for a new group chat, reached from an open chat or from
 * the groups list. The picked friends become members of a stored room, each member is sent a push
 * naming all members, and the room carries group messages. Further tests cover the two-friend
 * minimum, two friends sharing one nick, and whether a row's tick stays with its friend when
 * scrolling reuses row views.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.User;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AddMCFriendActivityTest extends ChatTestCase {

	@Test
	public void aGroupMadeFromAChatReachesEveryMember() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob"), carol = online(newUid(), "Carol");
		MainActivity main = loginWithFriends(newUid(), "Ann", bob, carol);
		// The collectors are made before the group is created so that what the server sends the
		// friends at creation is caught.
		PacketCollector bobHears = pushes(bob), carolHears = pushes(carol);
		ChatActivity chat = openChat(main, "Bob");
		chat.findViewById(R.id.chatset).performClick();
		follow(ChatSettingActivity.class).findViewById(R.id.createChatRoomBtn).performClick();
		ChatActivity group = pick(follow(AddMCFriendActivity.class), "Bob", "Carol");
		// The group chat screen is opened with the new room's id as its chatId extra, which the
		// checks below look up.
		String room = group.getIntent().getStringExtra("chatId");
		for (PacketCollector hears : new PacketCollector[] { bobHears, carolHears }) {
			// Each friend's push for this room must name all three members, Ann included.
			String added = nextPush(hears, room);
			assertTrue(added.contains(uid(bob)) && added.contains(uid(carol)) && added.contains(App.getUid()));
		}
		assertEquals(3, db().getRoomById(room).getMembers().size());

		PacketCollector bobGets = bob.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
		PacketCollector carolGets = carol.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
		((EditText) group.findViewById(R.id.sendEditText)).setText("hi all");
		group.findViewById(R.id.sendButton).performClick();
		// Bob and Carol must each get the text as a groupchat message from the room, with Ann's
		// uid as the sender's name in the room.
		for (PacketCollector gets : new PacketCollector[] { bobGets, carolGets }) {
			Message m = nextMessage(gets);
			assertEquals(room + "@conference.comehere/" + App.getUid(), m.getFrom());
			assertTrue(m.getBody().contains("hi all"));
		}
	}

	@Test
	public void aGroupNeedsTwoFriends() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		befriend(bob);
		myGroups(main).findViewById(R.id.createBtn).performClick();
		AddMCFriendActivity screen = follow(AddMCFriendActivity.class);
		// Only one friend is ticked, so pressing add must show the too-few toast, start no screen
		// and store no room.
		row((AbsListView) screen.findViewById(R.id.elist), "Bob").performClick();
		screen.findViewById(R.id.addBtn).performClick();
		assertEquals("至少需要选择2位好友...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(0, db().getRoomList().size());
	}

	@Test
	public void twoFriendsOfOneNickAreBothInTheGroup() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob"), otherBob = online(newUid(), "Bob");
		MainActivity main = loginWithFriends(newUid(), "Ann", bob, otherBob);
		myGroups(main).findViewById(R.id.createBtn).performClick();
		AddMCFriendActivity screen = follow(AddMCFriendActivity.class);
		AbsListView list = (AbsListView) screen.findViewById(R.id.elist);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows are matched by their visible text, so both friends named Bob get ticked; the
			// room must then hold both uids, not one per nick.
			if (visibleTexts(list.getChildAt(i)).contains("Bob")) {
				list.getChildAt(i).performClick(); // both Bobs
			}
		}
		screen.findViewById(R.id.addBtn).performClick();
		String room = follow(ChatActivity.class).getIntent().getStringExtra("chatId");
		assertTrue(db().getRoomMember(room, uid(bob)) != null && db().getRoomMember(room, uid(otherBob)) != null);
	}

	@Test
	public void aTickStaysWithItsFriendAsTheListScrolls() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		// Thirty friends, F10 to F39, are stored straight in the local database so the list is
		// longer than the screen and its row views get reused.
		for (int i = 10; i < 40; i++) {
			User friend = new User(); // as the login's roster fetch stores friends
			friend.setUname(newUid());
			friend.setNick("F" + i);
			db().addUser(friend);
		}
		myGroups(main).findViewById(R.id.createBtn).performClick();
		ExpandableListView list = (ExpandableListView) follow(AddMCFriendActivity.class).findViewById(R.id.elist);
		shadowOf(Looper.getMainLooper()).idle(); // laid out on the screen: not all rows are shown
		CheckedTextView f10 = (CheckedTextView) list.getChildAt(1).findViewById(R.id.name);
		assertEquals("F10", f10.getText().toString());
		list.getChildAt(1).performClick();
		assertTrue(f10.isChecked());
		list.scrollListBy(list.getHeight() / 2); // F10's row leaves the screen and is used again
		shadowOf(Looper.getMainLooper()).idle();
		// Confirms the scroll took F10's row off the top while the list's end is still off screen,
		// so reused rows are now shown.
		assertTrue(list.getFirstVisiblePosition() > 1 && list.getLastVisiblePosition() < 30);
		for (int i = 0; i < list.getChildCount(); i++) {
			CheckedTextView name = (CheckedTextView) list.getChildAt(i).findViewById(R.id.name);
			// Every visible row must be ticked exactly when it shows F10; a reused view keeping
			// the old tick fails here, with the row's name as the message.
			assertEquals(name.getText().toString(), "F10".equals(name.getText().toString()), name.isChecked());
		}
	}
}
