/*
 * Tests location sharing through LocationService against the server. It covers a group share,
 * where notices go through the conference room and positions through the matching sharelocation
 * room. It checks that one-to-one shares with several friends go on until each is ended from the
 * chat list. It also checks that sharing resumes after the connection drops and the app logs in
 * again. Fields such as room, in, bob, map and bobSharing, the coordinates, and the helpers that
 * send, receive and look up markers come from MapTestCase. The second argument of received selects
 * the expected message as that helper defines it.
 */
package com.valtaza.comehere.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.MainActivity;
import com.valtaza.comehere.activity.MapTestCase;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.xmpp.XmppApiImpl;
import com.valtaza.comehere.xmpp.XmppHelper;
import com.valtaza.comehere.xmpp.XmppUtils;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LocationServiceTest extends MapTestCase {

	@Test
	public void aGroupSharesThroughItsShareLocationRoom() throws Exception {
		sharingInAGroup();
		// Messages sent through the group room come from the room JID with Ann's uid as her
		// nickname.
		String conference = room + "@conference.comehere/" + App.getUid();
		Message notice = received(in, -1);
		assertEquals(conference, notice.getFrom());
		assertEquals("Ann 开始了位置共享", notice.getBody());
		assertEquals(conference, received(in, 4).getFrom());
		Message position = received(in, 3);
		// Positions use the sharelocation room of the same name, not the conference room.
		assertEquals(room + "@sharelocation.comehere/" + App.getUid(), position.getFrom());
		assertEquals(point(LAT, LNG), position.getBody());

		// Bob's position sent to the share room should make the app draw a marker titled with his
		// nickname, and the shared grid should then list two sharers, Ann and Bob.
		send(bob, room + "@sharelocation.comehere", 3, point(BOB_LAT, BOB_LNG));
		waitUntil("Bob on the map", () -> markerAt(map, BOB_LAT, BOB_LNG) != null);
		assertEquals("Bob", markerAt(map, BOB_LAT, BOB_LNG).getTitle());
		assertEquals(2, ((GridView) map.findViewById(R.id.sharedView)).getAdapter().getCount());

		// A message from Bob to the conference room with no body should make the app remove his
		// marker.
		send(bob, room + "@conference.comehere", 5, null);
		waitUntil("Bob gone", () -> markerAt(map, BOB_LAT, BOB_LNG) == null);

		map.findViewById(R.id.btn_over).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		runLocationService();
		assertEquals(conference, received(in, 5).getFrom());
		assertEquals("Ann 结束了位置共享", received(in, -1).getBody());
		// Bob's view of the share room dropping to one occupant shows that Ann has left it.
		waitUntil("Ann out of the share room", () -> bobSharing.getOccupantsCount() == 1);
	}

	@Test
	public void sharesGoOnForEveryChatUntilEndedFromTheChatList() throws Exception {
		// These inherited fields are set here instead of by a MapTestCase setup helper, because
		// this test shares with two friends.
		bob = online(newUid(), "Bob");
		XMPPConnection cat = online(newUid(), "Cat");
		MainActivity main = loginWithFriends(newUid(), "Ann", bob, cat);
		in = messages(bob);
		PacketCollector toCat = messages(cat);
		// hey starts a share in each opened chat before going back. The three receives that follow
		// check that positions reach both Bob and Cat and that Bob gets another round.
		hey(openChat(main, "Bob")).findViewById(R.id.btn_back).performClick();
		hey(openChat(main, "Cat")).findViewById(R.id.btn_back).performClick();
		received(in, 3);
		received(toCat, 3);
		received(in, 3);

		tab(main, 0);
		ListView chats = (ListView) main.findViewById(R.id.chatListView);
		View bobsChat = row(chats, "Bob");
		// The chat list's long-press listener is called directly to open the row menu for Bob's
		// chat, then the menu item that ends location sharing is clicked.
		chats.getOnItemLongClickListener().onItemLongClick(chats, bobsChat, chats.getPositionForView(bobsChat), 0);
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = (ListView) menu.findViewById(R.id.listView);
		View over = row(items, "结束位置共享");
		items.performItemClick(over, items.getPositionForView(over), 0);
		// Holding the XmppHelper monitor makes the sender block mid-round (see roundUnderWay), so
		// the share is ended and the service run while a round is under way. Cat's queued
		// positions are drained before the monitor is released.
		synchronized (XmppHelper.getInstance()) {
			// the share ends while a round of positions is being sent
			waitUntil("a round of positions", LocationServiceTest::roundUnderWay);
			ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
			runLocationService();
			while (toCat.pollResult() != null) {
			}
		}
		received(in, 5);
		assertEquals("Ann 结束了位置共享", received(in, -1).getBody());
		// Ending the share with Bob removes his entry from the app's chat id map.
		assertFalse(App.getChatIdsMap().containsKey(uid(bob)));
		// the round under way and the next one
		received(toCat, 3);
		received(toCat, 3);
	}

	@Test
	public void sharingGoesOnWhenTheConnectionDropsAndComesBack() throws Exception {
		sharingWithBob();
		XMPPConnection conn = XmppHelper.getInstance().getConnection();
		// With the sender blocked on the monitor, the private socket of the Smack connection is
		// closed through reflection, which makes the connection drop mid-round. Bob's pending
		// messages are then drained so that any later position comes after the reconnect.
		synchronized (XmppHelper.getInstance()) {
			// the connection drops while a round of positions is being sent
			waitUntil("a round of positions", LocationServiceTest::roundUnderWay);
			Field socket = XMPPConnection.class.getDeclaredField("socket");
			socket.setAccessible(true);
			((Socket) socket.get(conn)).close();
			waitUntil("the drop", () -> !conn.isConnected());
			while (in.pollResult() != null) {
			}
		}
		// the app logs in again, as at its start
		assertTrue(new XmppApiImpl().login(App.getUid(), "pw", XmppUtils.getResource(app())));
		received(in, 3);
	}

	/** The location service's sender is in a round of positions, waiting for the connection. */
	private static boolean roundUnderWay() {
		// Scans every live thread for one that is BLOCKED and has a
		// LocationService$SendPointThread frame on its stack, meaning the sender is waiting for a
		// monitor, here the XmppHelper instance the test holds.
		return Thread.getAllStackTraces().entrySet().stream()
				.anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED && Arrays.stream(t.getValue())
						.anyMatch(f -> f.getClassName().equals(LocationService.class.getName() + "$SendPointThread")));
	}
}
