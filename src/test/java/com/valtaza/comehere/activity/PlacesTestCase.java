package com.valtaza.comehere.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.pulltorefresh.PullToRefreshListView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Find tab's screens (places, people nearby, couriers) as the app opens them. */
public abstract class PlacesTestCase extends MainTestCase {

	/** Shows the Find tab, clicks one of its rows and returns the screen that row opens. */
	protected static <T extends android.app.Activity> T fromFindTab(MainActivity main, int row, Class<T> type) {
		tab(main, 2);
		main.findViewById(row).performClick();
		return follow(type);
	}

	/**
	 * The screen of that type that the app started last, created and resumed before the main thread runs
	 * anything it posted: the user acts on it before the first location fix has come.
	 */
	protected static <T extends android.app.Activity> ActivityController<T> beforeTheFix(Class<T> type) {
		Intent opened;
		// Start intents of other screens queued before this one are taken off the queue and
		// dropped. If none of this type was started, the queue runs out and the loop ends in a
		// NullPointerException.
		do {
			opened = shadowOf(app()).getNextStartedActivity();
		} while (!type.getName().equals(opened.getComponent().getClassName()));
		// A fresh controller is built from the intent and the main looper is not idled, so nothing
		// the screen posts in onCreate or onResume has run yet.
		return Robolectric.buildActivity(type, opened).create().start().resume();
	}

	/** The Find tab's courier menu: 0 find a recipient, 1 courier verification. */
	protected static void courierMenu(MainActivity main, int entry) {
		tab(main, 2);
		main.findViewById(R.id.layout_expressage).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, entry, 0);
	}

	/** The back office decides a courier verification (2 verified, 1 failed). */
	protected static void decideCourier(String uid, int status) {
		try {
			// Only opening and closing the stream sends the request; no body is read. The uid and
			// status go into the query unencoded.
			new URL("http://127.0.0.1:" + server().getHttpPort() + "/admin/courier?username=" + uid + "&status="
					+ status).openStream().close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The texts of the dialog shown last. */
	protected static List<String> dialogTexts() {
		return visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** A peer's request of the app's own kind (element with a JSON or plain text body); returns the answer. */
	protected static String ask(XMPPConnection from, String element, String ns, String action, String data,
			IQ.Type type) {
		// The data is inserted verbatim as the element's text, so it must not contain XML markup.
		// A null action leaves out the attribute. For example, ask(c, "data", "location", null,
		// "{..}", GET) sends <data xmlns="com.valtaza.comehere.location">{..}</data>.
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<" + element + " xmlns=\"com.valtaza.comehere." + ns + "\""
						+ (action == null ? "" : " action=\"" + action + "\"") + ">" + data + "</" + element + ">";
			}
		};
		iq.setType(type);
		// The collector exists before the packet leaves, so a reply that comes back at once is
		// still caught.
		PacketCollector answer = from.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		from.sendPacket(iq);
		// Waits at most 10 seconds, and null means no answer came.
		Packet reply = answer.nextResult(10000);
		// The collector is removed before the assert, so it is removed whether or not the answer
		// came.
		answer.cancel();
		assertNotNull("answer to " + element, reply);
		return reply.toXML();
	}

	/** Drags a pull-to-refresh list down from its top (down) or up from its end, and lets go. */
	protected static void pull(PullToRefreshListView view, boolean down) {
		ListView list = view.getRefreshableView();
		// Pulling up only starts a refresh from the list's end. Selecting the last row and idling
		// lets the list scroll there before the drag.
		if (!down) {
			list.setSelection(list.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The drag covers 390 px, between y 10 and y 400 at x 100, in ten moves of 39 px each, 10
		// ms apart. It is released at t + 200.
		float from = down ? 10 : 400, to = down ? 400 : 10;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100,
					from + (to - from) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, to, 0));
	}
}
