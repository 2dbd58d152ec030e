/*
 * Tests the contacts tab: friends grouped under letter headers with a side letter bar, profiles
 * opened from rows even when nicks repeat, and the service-account entry. It also checks that
 * deleting a friend from either side removes him, and that deleting from Ann's side also removes
 * the stored chat and updates the rosters. Friends are either written straight into the local
 * database after their accounts are made, or made through a real roster exchange with befriend.
 */
package com.valtaza.comehere.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.FriendsTestCase;
import com.valtaza.comehere.activity.MainActivity;
import com.valtaza.comehere.activity.UserDetailActivity;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.dialog.PleaseLookDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ContactsFragmentTest extends FriendsTestCase {

	@Test
	public void friendsAreGroupedAToZWithTheLetterBarAndOpenTheirProfile() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Me");
		String li = null;
		// Friends as the login's roster fetch stores them.
		for (String nick : new String[] {"张三", "Bob", "8号", "刘备", "阿明", "李四"}) {
			User friend = new User();
			friend.setUname(newUid());
			friend.setNick(nick);
			createAccount(friend.getUname(), "pw", nick);
			db().addUser(friend);
			// Keeps the generated uid of 李四 for the profile check at the end.
			li = nick.equals("李四") ? friend.getUname() : li;
		}
		ExpandableListView list = contacts(main);
		// The three fixed entries come first, then each letter header followed by its nicks; the
		// logged-in user Me is listed too, under M.
		assertEquals("[新的朋友, 群聊, 服务号, #, 8号, A, 阿明, B, Bob, L, 李四, 刘备, M, Me, Z, 张三]",
				visibleTexts(list).toString());

		View bar = main.findViewById(R.id.assort);
		// Cell 13 covers 12/27 to 13/27 of the bar's height, so 12.5/27, about 0.463 of the
		// height, touches its middle.
		touch(bar, MotionEvent.ACTION_DOWN, 12.5f / 27); // the 13th of "#A-Z"
		PopupWindow letter = shadowOf(app()).getLatestPopupWindow();
		assertTrue(letter.isShowing());
		assertEquals("L", ((TextView) letter.getContentView().findViewById(R.id.content)).getText());
		assertEquals(7, list.getSelectedItemPosition()); // the L header, after the header view and 3 groups
		// Lifting the finger hides the letter popup.
		touch(bar, MotionEvent.ACTION_UP, 12.5f / 27);
		assertFalse(letter.isShowing());

		contactRow(list, "李四").performClick();
		UserDetailActivity profile = follow(UserDetailActivity.class);
		assertTrue(visibleTexts(profile.findViewById(android.R.id.content)).containsAll(
				Arrays.asList("李四", li, "发消息")));
	}

	@Test
	public void twoFriendsOfOneNickOpenTheirOwnProfiles() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Me");
		List<String> bobs = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			User friend = new User();
			friend.setUname(newUid());
			friend.setNick("Bob");
			createAccount(friend.getUname(), "pw", "Bob");
			db().addUser(friend);
			bobs.add(friend.getUname());
		}
		ExpandableListView list = contacts(main);
		List<String> opened = new ArrayList<String>();
		// Only rows whose one text is Bob are clicked; each opened profile's uid extra is
		// collected, and the sorted lists must match, so each Bob opens his own profile and
		// neither opens twice.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (visibleTexts(list.getChildAt(i)).equals(Collections.singletonList("Bob"))) {
				list.getChildAt(i).performClick();
				opened.add(follow(UserDetailActivity.class).getIntent().getStringExtra("uid"));
			}
		}
		Collections.sort(bobs);
		Collections.sort(opened);
		assertEquals(bobs, opened);
	}

	@Test
	public void aDeletedFriendIsGoneOnBothSidesWithTheChat() throws Exception {
		String b = newUid();
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		XMPPConnection bob = readyPeer(b, "Bob");
		befriend(bob);
		// The collector is taken before the deletion, so the unsubscribe push Bob receives is
		// caught.
		PacketCollector pushes = pushes(bob);
		// Bob sends a chat message, with subject 0 and a JSON body, to Ann's jid, so a stored chat
		// exists to be deleted with him.
		Message hi = new Message(App.getUid() + "@comehere", Message.Type.chat);
		hi.setSubject("0");
		hi.setBody("{\"content\":\"hi\"}");
		bob.sendPacket(hi);
		waitUntil("Bob's message", () -> db().getChatMsgList(b).size() == 1);

		ExpandableListView list = contacts(main);
		Dialog before = ShadowDialog.getLatestDialog();
		// performLongClick returns true on both rows, but only Bob's row opens the delete dialog.
		assertTrue(contactRow(list, "Ann").performLongClick()); // myself: not deleted
		assertSame(before, ShadowDialog.getLatestDialog());
		assertTrue(contactRow(list, "Bob").performLongClick());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		// The list is populated again so the child views no longer hold the removed row.
		shadowOf(list).populateItems();
		assertFalse(visibleTexts(list).contains("Bob"));
		assertNull(db().getUser(b));
		assertTrue(db().getChatMsgList(b).isEmpty());
		awaitRosterPush(pushes, "unsubscribe");
		// Once the removal reaches Bob, his roster entry for Ann must fall to subscription type
		// none.
		waitUntil("Bob's roster", () -> bob.getRoster().getEntry(App.getUid() + "@comehere").getType() == ItemType.none);
	}

	@Test
	public void aFriendWhoDeletesMeLeavesMyList() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		XMPPConnection bob = readyPeer(newUid(), "Bob");
		befriend(bob);
		assertTrue(visibleTexts(contacts(main)).contains("Bob"));
		// Bob removing Ann from his own roster must drop his row from Ann's list with no action on
		// her side.
		bob.getRoster().removeEntry(bob.getRoster().getEntry(App.getUid() + "@comehere"));
		waitUntil("Bob gone", () -> !visibleTexts(contacts(main)).contains("Bob"));
	}

	@Test
	public void theServiceAccountsAreComingSoon() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		contacts(main).findViewById(R.id.btn_service_item).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The service-account button opens a PleaseLookDialog, which its sure button closes.
		assertTrue(dialog instanceof PleaseLookDialog && dialog.isShowing());
		dialog.findViewById(R.id.sureBtn).performClick();
		assertFalse(dialog.isShowing());
	}

	private static void touch(View bar, int action, float fraction) {
		long now = SystemClock.uptimeMillis();
		// Touches 5 px from the bar's left edge at the given fraction of its height, with down and
		// event time both now.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, bar.getHeight() * fraction, 0));
	}
}
