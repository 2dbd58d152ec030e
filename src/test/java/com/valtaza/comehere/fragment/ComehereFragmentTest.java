/*
 * Tests the chat list on the main screen, filled by real messages from two online friends. It
 * checks the rows, what tapping a row opens, the pin entry of the row menu, a long press made from
 * raw touch events, swipe-to-delete and the lost-connection banner. messagesFromBobAndCarl sets
 * the shared fields, and Carl's message arrives last, so his row starts on top. Rows are found by
 * nick with row, while firstRow reads position 0 after populating the list.
 */
package com.valtaza.comehere.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.ChatActivity;
import com.valtaza.comehere.activity.MainActivity;
import com.valtaza.comehere.activity.MainTestCase;
import com.valtaza.comehere.activity.RecipientMsgActivity;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.ExpressInfo;
import com.valtaza.comehere.xmpp.XmppApiImpl;
import com.valtaza.comehere.xmpp.XmppHelper;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ComehereFragmentTest extends MainTestCase {
	private MainActivity main;
	private ListView list;
	/**
	 * The friends' own connections, set by messagesFromBobAndCarl and used to send messages and to
	 * get their uids.
	 */
	private XMPPConnection bob, carl;

	/** Ann (the app) got a message from her friend Bob, then one from her friend Carl. */
	private void messagesFromBobAndCarl() throws Exception {
		bob = online(newUid(), "Bob");
		carl = online(newUid(), "Carl");
		main = loginWithFriends(newUid(), "Ann", bob, carl);
		list = (ListView) main.findViewById(R.id.chatListView);
		say(bob, App.getUid(), "hi Ann");
		// Each wait counts rows, so Carl writes only after Bob's row exists; this fixed order is
		// what the pin and swipe tests rely on.
		waitUntil("Bob's row", () -> list.getCount() == 1);
		say(carl, App.getUid(), "hello");
		waitUntil("Carl's row", () -> list.getCount() == 2);
	}

	private List<String> firstRow() {
		// populateItems lays out the adapter's rows, so child 0 exists and is current before its
		// texts are read.
		shadowOf(list).populateItems();
		return visibleTexts(list.getChildAt(0));
	}

	/** Long-presses a row and picks the only entry of its menu, which must read as given. */
	private void pickFromRowMenu(String nick, String entry) {
		row(list, nick).performLongClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		shadowOf((ListView) menu.findViewById(R.id.listView)).populateItems();
		// The menu shows the nick as its title and one entry; item 0 is clicked and the main
		// looper idled so the entry's effect shows before the caller checks.
		assertEquals(List.of(nick, entry), visibleTexts(menu.getWindow().getDecorView()));
		((ListView) menu.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(long time, int action, float x, float y) {
		// Builds a touch event whose down time and event time are both time, with no meta state.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	@Test
	public void rowsShowEachChatATapOpensItAndABannerShowsALostConnection() throws Exception {
		messagesFromBobAndCarl();
		// Row texts in order: unread count 1, time label, nick, last message.
		assertEquals(List.of("1", "刚刚", "Bob", "hi Ann"), visibleTexts(row(list, "Bob")));

		View bobRow = row(list, "Bob");
		assertNotNull(((ImageView) bobRow.findViewById(R.id.avatar)).getDrawable());
		list.performItemClick(bobRow, list.indexOfChild(bobRow), 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(uid(bob), chat.getStringExtra("chatId"));
		assertEquals(0, chat.getIntExtra("chatType", -1));

		ExpressInfo parcel = new ExpressInfo();
		parcel.setPhone(App.getUid());
		// Requesting the recipient location for a parcel whose phone is Ann's own uid adds a third
		// row, the courier assistant's, which opens RecipientMsgActivity instead of a chat.
		new XmppApiImpl().getRecipientLocation(parcel);
		waitUntil("the courier assistant's row", () -> list.getCount() == 3);
		View courierRow = row(list, "快递助手");
		list.performItemClick(courierRow, list.indexOfChild(courierRow), 0);
		assertEquals(RecipientMsgActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		View banner = main.findViewById(R.id.exceptionTip);
		assertEquals(View.GONE, banner.getVisibility());
		// Closing the app's own XMPP connection must bring the banner up.
		close(XmppHelper.getInstance().getConnection());
		waitUntil("the banner", () -> banner.getVisibility() == View.VISIBLE);
	}

	@Test
	public void aPinnedChatStaysOnTopUntilUnpinned() throws Exception {
		messagesFromBobAndCarl();
		// Carl wrote last, so his row is first; pinning Bob moves him above Carl, and unpinning
		// puts Carl back on top.
		assertTrue(firstRow().contains("Carl"));
		pickFromRowMenu("Bob", "置顶聊天");
		assertTrue(firstRow().contains("Bob"));
		pickFromRowMenu("Bob", "取消置顶");
		assertTrue(firstRow().contains("Carl"));
	}

	@Test
	public void aHeldRowShowsItsMenuWithoutOpeningTheChat() throws Exception {
		messagesFromBobAndCarl();
		shadowOf(Looper.getMainLooper()).idle();
		View bobRow = row(list, "Bob");
		// The touch lands at the vertical middle of Bob's row, 40 px from the left edge.
		float y = bobRow.getTop() + bobRow.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, 40, y);
		// Holding a simulated second before lifting passes the long-press delay, so the menu opens
		// and the lift must not also count as a tap that opens the chat.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		touch(t + 1000, MotionEvent.ACTION_UP, 40, y);
		shadowOf(Looper.getMainLooper()).idle();

		Dialog menu = ShadowDialog.getLatestDialog();
		shadowOf((ListView) menu.findViewById(R.id.listView)).populateItems();
		assertEquals(List.of("Bob", "置顶聊天"), visibleTexts(menu.getWindow().getDecorView()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aSwipedRowsHistoryIsDeletedAfterConfirming() throws Exception {
		messagesFromBobAndCarl();
		shadowOf(Looper.getMainLooper()).idle();
		// Child 1 is Bob's row, as Carl's newer chat is on top.
		View bobRow = list.getChildAt(1);
		assertTrue(visibleTexts(bobRow).contains("Bob"));
		float y = bobRow.getTop() + bobRow.getHeight() / 2f;
		int right = list.getWidth();
		long t = SystemClock.uptimeMillis();
		// A drag from 40 to 220 px from the right edge, 180 px in 30 ms, swipes the row open;
		// after a simulated second a tap 10 px from the right edge opens the delete confirmation.
		touch(t, MotionEvent.ACTION_DOWN, right - 40, y);
		touch(t + 10, MotionEvent.ACTION_MOVE, right - 100, y);
		touch(t + 20, MotionEvent.ACTION_MOVE, right - 220, y);
		touch(t + 30, MotionEvent.ACTION_UP, right - 220, y);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		touch(t + 1100, MotionEvent.ACTION_DOWN, right - 10, y);
		touch(t + 1110, MotionEvent.ACTION_UP, right - 10, y);
		shadowOf(Looper.getMainLooper()).idle();

		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(visibleTexts(confirm.getWindow().getDecorView()).contains("您确定要删除和 Bob 的聊天记录吗？"));
		confirmDialog();
		// Confirming empties Bob's stored history and removes his row, leaving only Carl's.
		assertEquals(List.of(), stored(uid(bob)));
		assertEquals(1, list.getCount());
		assertTrue(firstRow().contains("Carl"));
	}
}
