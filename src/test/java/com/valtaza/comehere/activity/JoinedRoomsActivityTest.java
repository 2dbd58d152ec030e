/*
 * Tests the my groups list with a group that Bob creates with Ann in it. Opening the group shows
 * its chat, where Bob's group message appears as the only row. A confirmed long press leaves the
 * group, empties the list, drops the room from the local database and tells Bob.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class JoinedRoomsActivityTest extends ChatTestCase {

	@Test
	public void myGroupsListsTheGroupAndOpensItsChat() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		String room = peerCreatesGroup(bob, "Hikers", App.getUid());
		ChatActivity chat = openGroup(main, "Hikers");
		assertEquals("Hikers", ((TextView) chat.findViewById(R.id.titleText)).getText().toString());
		say(bob, room + "@conference.comehere", Message.Type.groupchat, "hello all");
		ListView messages = (ListView) chat.findViewById(R.id.chatMsgListView);
		waitUntil("the group message", () -> messages.getAdapter().getCount() == 1);
		row(messages, "hello all");
	}

	@Test
	public void aLongPressLeavesTheGroup() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		String room = peerCreatesGroup(bob, "Hikers", App.getUid());
		// The collector is created before the leave, so Bob's delete push, sent during the
		// confirm, is not missed.
		PacketCollector bobHears = pushes(bob);
		ListView list = (ListView) myGroups(main).findViewById(R.id.lstv);
		View row = row(list, "Hikers");
		row.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		// Checked with no wait, so the row must already be gone when the confirm click returns.
		assertEquals(0, list.getAdapter().getCount());
		assertNull(db().getRoomById(room));
		assertTrue(nextPush(bobHears, "\"delete\"").contains(App.getUid()));
	}
}
