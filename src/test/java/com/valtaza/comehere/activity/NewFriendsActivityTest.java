/*
 * Covers the new-friends screen with the app logged in and a peer connected over XMPP. A roster
 * request from a peer must light the tab and list dots and, once accepted, make both sides
 * friends; a phone contact who uses the app is asked and ends as a friend on both sides. With the
 * provider's contact readings held, a load begun before a pause and resume must still show its
 * list while the second load waits.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;

import com.valtaza.comehere.R;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NewFriendsActivityTest extends FriendsTestCase {

	@Test
	public void aRequestShowsTheDotAndOnAcceptBothAreFriends() throws Exception {
		String a = newUid(), b = newUid();
		MainActivity main = startLoggedIn(b, "pw", "Bea");
		XMPPConnection ann = readyPeer(a, "Ann");
		PacketCollector pushes = pushes(ann);
		contacts(main);
		// Ann adding Bea to her roster is the friend request that the dots and the list must show.
		ann.getRoster().createEntry(b + "@comehere", null, null);

		View tabDot = ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget()
				.getChildTabViewAt(1).findViewById(R.id.unread_tip);
		View listDot = main.findViewById(R.id.new_friend_tip);
		waitUntil("the new friend dots", () -> tabDot.getVisibility() == View.VISIBLE
				&& listDot.getVisibility() == View.VISIBLE);
		NewFriendsActivity requests = newFriends(main);
		ListView list = (ListView) requests.findViewById(R.id.listview_new_friends);
		assertEquals("[Ann, 对方请求加你好友, 同意]", visibleTexts(list).toString());
		list.getChildAt(0).findViewById(R.id.add).performClick();
		shadowOf(list).populateItems();
		// Accepting changes the row's status and button text in place.
		assertEquals("[Ann, 双方已互为好友, 已添加]", visibleTexts(list).toString());

		// Ann's client answers the request that follows the acceptance.
		awaitRosterPush(pushes, "subscribe");
		answer(ann, Presence.Type.subscribed);
		waitUntil("Ann in Bea's contacts", () -> visibleTexts(contacts(main)).contains("Ann"));
		// Both ends must agree: Ann's entry for Bea reaches the both subscription type.
		waitUntil("Ann's roster", () -> ann.getRoster().getEntry(b + "@comehere").getType() == ItemType.both);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.new_friend_tip).getVisibility());
	}

	@Test
	public void aPhoneContactWhoUsesTheAppIsAskedAndBothEndAsFriends() throws Exception {
		String a = newUid(), b = newUid();
		XMPPConnection bob = readyPeer(b, "Bob");
		PacketCollector pushes = pushes(bob);
		// Nina's number belongs to no account and Me is my own number, so only Bob Mobile is
		// expected as a row.
		phoneBook.add("Bob Mobile", b).add("Nina", newUid()).add("Me", a);
		MainActivity main = startLoggedIn(a, "pw", "Ann");
		ListView list = (ListView) newFriends(main).findViewById(R.id.listview_new_friends);
		assertEquals("[Bob Mobile, 手机联系人, 添加]", visibleTexts(list).toString());
		list.getChildAt(0).findViewById(R.id.add).performClick();
		shadowOf(list).populateItems();
		assertEquals("[Bob Mobile, 手机联系人, 等待验证]", visibleTexts(list).toString());

		// Bob's client accepts as the new friends list does: subscribed, then its own request.
		awaitRosterPush(pushes, "subscribe");
		answer(bob, Presence.Type.subscribed);
		// Bob's own request, whose subscribed push must then come back once the app answers it.
		bob.getRoster().createEntry(a + "@comehere", null, null);
		awaitRosterPush(pushes, "subscribed");
		waitUntil("Bob's roster", () -> bob.getRoster().getEntry(a + "@comehere").getType() == ItemType.both);
		waitUntil("Bob in Ann's contacts", () -> visibleTexts(contacts(main)).contains("Bob"));
		assertEquals(2, db().getNewFriend(b).getStatus());
	}

	@Test
	public void aLoadShowsItsListWhileTheNextLoadAfterAResumeRuns() throws Exception {
		String a = newUid(), b = newUid();
		createAccount(b, "pw", "Bob");
		phoneBook.add("Bob Mobile", b);
		MainActivity main = startLoggedIn(a, "pw", "Ann");
		View header = contacts(main).findViewById(R.id.btn_sear_add_friend);
		// Hold the contacts table's next reading and the one after it; each waits in the provider
		// until released.
		PhoneContacts.Hold firstLoad = phoneBook.holdReading(Contacts.CONTENT_URI, 0);
		PhoneContacts.Hold secondLoad = phoneBook.holdReading(Contacts.CONTENT_URI, 1);
		header.performClick();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(NewFriendsActivity.class.getName(), opened.getComponent().getClassName());
		// Built from the intent the header click started, so the test owns the controller and can
		// pause and resume it.
		ActivityController<NewFriendsActivity> screen = Robolectric.buildActivity(NewFriendsActivity.class, opened).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.listview_new_friends);
		try {
			firstLoad.awaitHeld();
			screen.pause().resume(); // back from another screen: it loads again, after the first load
			firstLoad.release();
			// Once the second load is held, the first has already returned from the provider.
			secondLoad.awaitHeld(); // the first load is done, the second one has begun
			// Runs the main looper so the first load's result reaches the list.
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(list).populateItems();
			assertEquals("[Bob Mobile, 手机联系人, 添加]", visibleTexts(list).toString());
		} finally {
			// Releasing twice is harmless because a latch already at zero ignores countDown; this
			// keeps the app unblocked if an assertion fails.
			firstLoad.release();
			secondLoad.release();
		}
	}
}
