package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;
import android.widget.EditText;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;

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
		PacketCollector bobHears = pushes(bob), carolHears = pushes(carol);
		ChatActivity chat = openChat(main, "Bob");
		chat.findViewById(R.id.chatset).performClick();
		follow(ChatSettingActivity.class).findViewById(R.id.createChatRoomBtn).performClick();
		ChatActivity group = pick(follow(AddMCFriendActivity.class), "Bob", "Carol");
		String room = group.getIntent().getStringExtra("chatId");
		for (PacketCollector hears : new PacketCollector[] { bobHears, carolHears }) {
			String added = nextPush(hears, room);
			assertTrue(added.contains(uid(bob)) && added.contains(uid(carol)) && added.contains(App.getUid()));
		}
		assertEquals(3, db().getRoomById(room).getMembers().size());

		PacketCollector bobGets = bob.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
		PacketCollector carolGets = carol.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
		((EditText) group.findViewById(R.id.sendEditText)).setText("hi all");
		group.findViewById(R.id.sendButton).performClick();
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
		row((AbsListView) screen.findViewById(R.id.elist), "Bob").performClick();
		screen.findViewById(R.id.addBtn).performClick();
		assertEquals("至少需要选择2位好友...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(0, db().getRoomList().size());
	}
}
