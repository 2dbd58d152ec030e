/*
 * A verified courier sends the app a location request of the app's own kind, and the test follows
 * that card from the chat list into the recipient inbox, onto the map, and through the swipe menu
 * that calls or deletes it. The courier is verified through the back office before the user logs
 * in. swipeMenu uses raw touch events and idles the main looper so the menu animation finishes
 * between gestures.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.chatmsg.LocationChatMsg;

import java.time.Duration;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;

public class RecipientMsgActivityTest extends PlacesTestCase {

	private static void touch(ListView list, long time, int action, float x, float y) {
		// Each event uses its own time as both down time and event time, with no meta state.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	/** Swipes the first row to the left, then taps its menu button (0 call, 1 delete; each 90 px wide). */
	private static void swipeMenu(ListView list, int button) {
		// Every touch lands at the vertical middle of the first row.
		float y = list.getChildAt(0).getHeight() / 2f;
		int right = list.getWidth();
		long t = SystemClock.uptimeMillis();
		// The drag starts 40 px inside the right edge and moves 180 px left in 10 ms steps; the
		// one-second idle lets the opened menu settle.
		touch(list, t, MotionEvent.ACTION_DOWN, right - 40, y);
		touch(list, t + 10, MotionEvent.ACTION_MOVE, right - 100, y);
		touch(list, t + 20, MotionEvent.ACTION_MOVE, right - 220, y);
		touch(list, t + 30, MotionEvent.ACTION_UP, right - 220, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The menu spans the last 180 px, so the buttons' centres are right - 135 and right - 45:
		// for a 480 px wide list, 345 taps call and 435 taps delete.
		float x = right - 135 + 90 * button;
		touch(list, t + 1100, MotionEvent.ACTION_DOWN, x, y);
		touch(list, t + 1110, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void aCouriersCardIsListedShownOnTheMapAndCanBeCalledOrDeleted() throws Exception {
		XMPPConnection courier = online(newUid(), "Cao");
		decideCourier(uid(courier), 2);
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		// A GET data element in the location namespace carries the request as JSON; phone is the
		// logged-in uid, and lat and lng become the marker's position.
		ask(courier, "data", "location", null, "{\"phone\":\"" + App.getUid() + "\",\"name\":\"Ann\",\"province\":\"北京\","
				+ "\"city\":\"北京\",\"reason\":\"其他\",\"orderid\":\"\",\"lat\":39.91,\"lng\":116.39}", IQ.Type.GET);
		ListView chats = (ListView) main.findViewById(R.id.chatListView);
		waitUntil("the courier assistant's row", () -> chats.getCount() == 1);
		View row = row(chats, "快递助手");
		chats.performItemClick(row, 0, 0);
		RecipientMsgActivity inbox = follow(RecipientMsgActivity.class);
		ListView cards = (ListView) inbox.findViewById(R.id.listView);
		// The card shows the courier's name, a just-now time, the courier's uid, and the province
		// and city.
		assertEquals(List.of("Cao", "刚刚", uid(courier), "北京 北京"), visibleTexts(cards.getChildAt(0)));

		cards.performItemClick(cards.getChildAt(0), 0, 0);
		RecipientMapActivity map = follow(RecipientMapActivity.class);
		List<Marker> markers = ((MapView) map.findViewById(R.id.bmapsView)).getMap().getMapScreenMarkers();
		assertEquals(1, markers.size());
		assertEquals(39.91, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(116.39, markers.get(0).getPosition().longitude, 1e-9);
		assertEquals("Cao", markers.get(0).getTitle());
		// Opening the card on the map marks the stored message read; the messages are stored under
		// the chat id 10000000001.
		LocationChatMsg card = (LocationChatMsg) db().getChatMsgList("10000000001").get(0);
		assertTrue(card.isRead());

		swipeMenu(cards, 0);
		// Button 0 starts a call to tel: plus the courier's uid.
		Intent dial = shadowOf(inbox).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + uid(courier), dial.getDataString());
		// Button 1 removes the card from the database and the list, and the empty tip shows.
		swipeMenu(cards, 1);
		assertEquals(List.of(), db().getChatMsgList("10000000001"));
		assertEquals(0, cards.getCount());
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.tv_tip).getVisibility());
	}
}
