/*
 * Drives the phone-contacts screen reached from user search, with the phone book served by the
 * test's contacts provider and peers connected over XMPP. The first test checks which contacts are
 * listed and with which action, and that adding a user sends a roster subscribe while inviting a
 * non-user starts an SMS intent. The second holds one phone-number reading to show the list stays
 * empty until every contact is read.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.bean.User;

import org.jivesoftware.smack.PacketCollector;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MobileContacterListActivityTest extends FriendsTestCase {

	@Test
	public void phoneContactsWhoUseTheAppAreAddedAndOthersInvitedBySms() throws Exception {
		String a = newUid(), b = newUid(), c = newUid(), nina = newUid();
		PacketCollector bobPushes = pushes(readyPeer(b, "Bob"));
		createAccount(c, "pw", "Carl");
		// Besides Bob, Nina and Carl, the book holds my own number and a contact with no number;
		// the expected list below leaves both out and keeps insertion order.
		phoneBook.add("Bob", b).add("Nina", nina).add("Carl", c).add("Me", a).add("No number");
		MainActivity main = startLoggedIn(a, "pw", "Ann");
		User carl = new User();
		carl.setUname(c);
		carl.setNick("Carl");
		db().addUser(carl); // already a friend

		userSearch(main).findViewById(R.id.btn_add_contact).performClick();
		MobileContacterListActivity screen = follow(MobileContacterListActivity.class);
		waitUntil("the phone contacts", () -> screen.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		ListView list = (ListView) screen.findViewById(R.id.listview_contact);
		shadowOf(list).populateItems();
		assertEquals("[Bob, 添加, Nina, 邀请, Carl, 已添加]", visibleTexts(list).toString());

		list.getChildAt(0).findViewById(R.id.add).performClick();
		assertEquals("已发送好友邀请", ShadowToast.getTextOfLatestToast());
		// Bob's collector must see a subscribe roster push, showing the add went over XMPP and not
		// only to the toast.
		awaitRosterPush(bobPushes, "subscribe");

		list.getChildAt(1).findViewById(R.id.add).performClick();
		Intent sms = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + nina, sms.getDataString());
		String text = sms.getStringExtra("sms_body");
		// The invitation text must end with the download address built from the server system
		// property.
		assertTrue(text, text.endsWith(System.getProperty("comehere.server") + "upload_serve/update/comehere.apk"));
		assertFalse(text.contains("203.0.113.10"));
	}

	@Test
	public void theListShowsNoContactUntilThePhoneBookIsRead() throws Exception {
		String a = newUid(), b = newUid(), nina = newUid();
		createAccount(b, "pw", "Bob");
		phoneBook.add("Bob", b).add("Nina", nina);
		MainActivity main = startLoggedIn(a, "pw", "Ann");
		UserSearchActivity search = userSearch(main);
		// n is 1, so the phone table's second reading from now waits; the first one, for Bob's
		// numbers, answers at once.
		PhoneContacts.Hold ninasNumbers = phoneBook.holdReading(Phone.CONTENT_URI, 1);
		search.findViewById(R.id.btn_add_contact).performClick();
		MobileContacterListActivity screen = follow(MobileContacterListActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.listview_contact);
		try {
			ninasNumbers.awaitHeld(); // Bob is read, Nina not yet
			shadowOf(list).populateItems();
			assertEquals("[]", visibleTexts(list).toString());
		} finally {
			// Released in finally so the app's loading task is not left blocked until the hold's
			// 20 second timeout when an assertion fails.
			ninasNumbers.release();
		}
		waitUntil("the phone contacts", () -> screen.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		shadowOf(list).populateItems();
		assertEquals("[Bob, 添加, Nina, 邀请]", visibleTexts(list).toString());
	}
}
