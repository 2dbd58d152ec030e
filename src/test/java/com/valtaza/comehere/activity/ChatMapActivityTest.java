/*
 * Drives the shared map screen against live peer connections, with no order between tests. Each
 * test opens a chat with a peer and then starts or opens the map. The peer sends messages tagged
 * with numeric subjects, and the test taps, long-presses and clicks on the map. It then checks the
 * messages read from the peer's collector `in` and the map's markers, avatars, toasts and route
 * steps. The inherited fields `bob`, `chat`, `in`, `map` and `room` are assigned directly or by
 * `sharingWithBob`/`sharingInAGroup` before the helpers read them. Peer traffic is asynchronous,
 * so most checks poll with `waitUntil`.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapTouch;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.LatLng;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatMapActivityTest extends MapTestCase {

	/**
	 * The logged-in user's bare JID, the destination of every peer message here; `App.getUid()` is
	 * read on each call, so it follows whoever is logged in.
	 */
	private String ann() {
		return App.getUid() + "@comehere";
	}

	@Test
	public void heySharesMyPositionAndShowsTheFriendsOne() throws Exception {
		bob = online(newUid(), "Bob");
		chat = chatWith(bob, "Bob");
		in = messages(bob);
		map = hey(chat);

		assertEquals("Ann 开始了位置共享", received(in, -1).getBody());
		received(in, 4);
		assertEquals(point(LAT, LNG), received(in, 3).getBody());
		assertEquals("正在共享", ((TextView) chat.findViewById(R.id.comeTxt)).getText().toString());

		// Bob's subject-3 point must add his cell to the avatar grid and draw a marker at his
		// position.
		send(bob, ann(), 3, point(BOB_LAT, BOB_LNG));
		GridView avatars = (GridView) map.findViewById(R.id.sharedView);
		// A count of 2 means the cell already shown plus Bob's, so Bob's cell is at position 1.
		waitUntil("Bob's avatar", () -> avatars.getAdapter().getCount() == 2);
		waitUntil("the route to Bob", () -> markerAt(map, BOB_LAT, BOB_LNG) != null);
		assertEquals(View.VISIBLE, map.findViewById(R.id.btn_navi).getVisibility());
		// Clicking Bob's cell must move the camera to his latitude, compared to within 1e-6.
		avatars.performItemClick(null, 1, 1);
		assertEquals(BOB_LAT, mapView(map).getMap().getCameraPosition().target.latitude, 1e-6);
	}

	@Test
	public void aFriendsInviteAndPointWaitInTheChatForTheMap() throws Exception {
		bob = online(newUid(), "Bob");
		chat = chatWith(bob, "Bob");
		in = messages(bob);
		send(bob, ann(), 6, point(SPOT_LAT, SPOT_LNG));
		send(bob, ann(), 4, null);
		TextView hey = (TextView) chat.findViewById(R.id.comeTxt);
		waitUntil("the invite", () -> hey.getAnimation() != null);
		map = hey(chat);
		TextView address = (TextView) mapView(map).findViewById(R.id.txt_address);
		waitUntil("Bob's point to answer", () -> address.getText().toString().startsWith("北京市"));
		mapView(map).findViewById(R.id.btn_agree).performClick();
		// Drains `in` up to the subject-7 answer; every earlier message must have subject 3. If no
		// subject 7 comes, the loop ends only by `nextMessage` failing.
		for (Message m = nextMessage(in); !"7".equals(m.getSubject()); m = nextMessage(in)) {
			assertEquals("only my position before my answer", "3", m.getSubject());
		}
	}

	@Test
	public void overEndsTheShareOnBothSides() throws Exception {
		sharingWithBob();
		send(bob, ann(), 5, null);
		GridView avatars = (GridView) map.findViewById(R.id.sharedView);
		waitUntil("Bob's avatar gone", () -> avatars.getAdapter().getCount() == 1);
		assertNull(markerAt(map, BOB_LAT, BOB_LNG));
		assertNotNull(markerAt(map, LAT, LNG));

		map.findViewById(R.id.btn_over).performClick();
		// Nothing is sent before the dialog's confirm button is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		runLocationService();
		received(in, 5);
		assertEquals("Ann 结束了位置共享", received(in, -1).getBody());
		assertTrue(map.isFinishing());
		assertFalse(App.getChatIdsMap().containsKey(uid(bob)));
	}

	@Test
	public void aLongPressedSpotIsProposedAndAccepted() throws Exception {
		sharingWithBob();
		MapTouch.longPress(mapView(map), new LatLng(SPOT_LAT, SPOT_LNG));
		TextView address = (TextView) mapView(map).findViewById(R.id.txt_address);
		waitUntil("the spot's address", () -> address.getText().toString().startsWith("北京市"));
		mapView(map).findViewById(R.id.btn_invite).performClick();
		JSONObject spot = new JSONObject(received(in, 6).getBody());
		assertEquals(SPOT_LAT, spot.getDouble("lat"), 1e-5);
		assertEquals(SPOT_LNG, spot.getDouble("lng"), 1e-5);
		assertEquals("Ann 发来聚会点", received(in, -1).getBody());

		send(bob, ann(), 7, null);
		// Once Bob agrees, the proposal marker goes away; a marker at the spot returns only with
		// the route drawn after `btn_loc` and a location run.
		waitUntil("the meeting point kept", () -> markerAt(map, SPOT_LAT, SPOT_LNG) == null);
		map.findViewById(R.id.btn_loc).performClick();
		runLocationService();
		waitUntil("the route to the meeting point", () -> markerAt(map, SPOT_LAT, SPOT_LNG) != null);
		// The route leaves no marker at Bob's old position until he sends a new one.
		assertNull(markerAt(map, BOB_LAT, BOB_LNG));
		send(bob, ann(), 3, point(BOB_LAT, BOB_LNG));
		waitUntil("Bob's marker", () -> markerAt(map, BOB_LAT, BOB_LNG) != null);
		assertEquals("Bob", markerAt(map, BOB_LAT, BOB_LNG).getTitle());

		// A later point from Bob must still be answerable after an agreed meeting point; agreeing
		// sends subject 7.
		send(bob, ann(), 6, point(39.9120, 116.4010));
		waitUntil("Bob's point to answer", () -> mapView(map).findViewById(R.id.btn_agree) != null);
		mapView(map).findViewById(R.id.btn_agree).performClick();
		received(in, 7);
	}

	@Test
	public void aMapTapWhileMyPointWaitsKeepsItForTheAnswer() throws Exception {
		sharingWithBob();
		MapTouch.longPress(mapView(map), new LatLng(SPOT_LAT, SPOT_LNG));
		mapView(map).findViewById(R.id.btn_invite).performClick();
		received(in, 6);
		MapTouch.tap(mapView(map), new LatLng(SPOT_LAT - 0.0005, SPOT_LNG));

		send(bob, ann(), 7, null);
		send(bob, ann(), 3, point(39.916, 116.405));
		// The title check keeps a marker from some other source at that position from passing as
		// Bob's.
		waitUntil("Bob's marker beside the meeting point", () -> markerAt(map, 39.916, 116.405) != null
				&& "Bob".equals(markerAt(map, 39.916, 116.405).getTitle()));
		map.findViewById(R.id.btn_loc).performClick();
		runLocationService();
		waitUntil("the route to the meeting point", () -> markerAt(map, SPOT_LAT, SPOT_LNG) != null);
	}

	@Test
	public void anAvatarTappedWhileAPointWaitsLeavesThePointToAgreeTo() throws Exception {
		sharingWithBob();
		send(bob, ann(), 6, point(SPOT_LAT, SPOT_LNG));
		waitUntil("Bob's point to answer", () -> mapView(map).findViewById(R.id.btn_agree) != null);
		((GridView) map.findViewById(R.id.sharedView)).performItemClick(null, 1, 1);
		assertEquals(BOB_LAT, mapView(map).getMap().getCameraPosition().target.latitude, 1e-6);

		mapView(map).findViewById(R.id.btn_agree).performClick();
		received(in, 7);
		map.findViewById(R.id.btn_loc).performClick();
		runLocationService();
		waitUntil("the route to the agreed point", () -> markerAt(map, SPOT_LAT, SPOT_LNG) != null);
	}

	@Test
	public void aRefusedPointIsDropped() throws Exception {
		sharingWithBob();
		MapTouch.longPress(mapView(map), new LatLng(SPOT_LAT, SPOT_LNG));
		mapView(map).findViewById(R.id.btn_invite).performClick();
		received(in, 6);
		send(bob, ann(), 8, null);
		waitUntil("the refusal", () -> "好友取消或拒绝了聚会点".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(markerAt(map, SPOT_LAT, SPOT_LNG));

		send(bob, ann(), 6, point(39.9120, 116.4010));
		waitUntil("Bob's point to answer", () -> mapView(map).findViewById(R.id.btn_refuse) != null);
		mapView(map).findViewById(R.id.btn_refuse).performClick();
		received(in, 8);
		assertNull(markerAt(map, 39.9120, 116.4010));
	}

	@Test
	public void aPlaceFoundAroundASpotComesBackAsMyPointAndIsSent() throws Exception {
		sharingWithBob();
		MapTouch.longPress(mapView(map), new LatLng(SPOT_LAT, SPOT_LNG));
		Button around = (Button) map.findViewById(R.id.btn_search_poi);
		assertEquals(View.VISIBLE, map.findViewById(R.id.view_point_info).getVisibility());
		assertEquals("搜周边", around.getText().toString());
		around.performClick();
		leaveMap();
		PoiSearchActivity search = follow(PoiSearchActivity.class);
		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.searchContent);
		box.setText("饭店");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitUntil("the places", () -> search.findViewById(R.id.mapBtn).getVisibility() == View.VISIBLE);
		search.findViewById(R.id.mapBtn).performClick();
		PoiMapActivity places = follow(PoiMapActivity.class);
		MapView placesMap = (MapView) places.findViewById(R.id.bmapsView);
		// A one-element array lets the lambda keep the found marker, because a captured local must
		// be effectively final.
		Marker[] hotel = new Marker[1];
		waitUntil("北京饭店 on the map", () -> (hotel[0] = placesMap.getMap().getMapScreenMarkers().stream()
				.filter(m -> "北京饭店".equals(m.getTitle())).findFirst().orElse(null)) != null);
		LatLng at = hotel[0].getPosition();
		MapTouch.tap(placesMap, at);
		places.findViewById(R.id.btn_confirm_point).performClick();

		Intent back = shadowOf(places).getNextStartedActivity();
		assertEquals(ChatMapActivity.class.getName(), back.getComponent().getClassName());
		backToMap(back);
		TextView address = (TextView) mapView(map).findViewById(R.id.txt_address);
		waitUntil("the place to send", () -> "北京市东城区东长安街33号北京饭店".equals(address.getText().toString()));
		assertEquals(View.VISIBLE, map.findViewById(R.id.view_point_info).getVisibility());
		mapView(map).findViewById(R.id.btn_invite).performClick();
		JSONObject place = new JSONObject(received(in, 6).getBody());
		assertEquals(at.latitude, place.getDouble("lat"), 1e-5);
		assertEquals(at.longitude, place.getDouble("lng"), 1e-5);
		assertNotNull("my proposal waits for Bob's answer", markerAt(map, at.latitude, at.longitude));

		send(bob, ann(), 7, null);
		waitUntil("the meeting point kept", () -> markerAt(map, at.latitude, at.longitude) == null);
		// Returning with the same intent after Bob agreed must not put the place back as a new
		// proposal, so its marker stays absent until the route is drawn.
		leaveMap();
		backToMap(map.getIntent());
		assertNull("the place is applied once", markerAt(map, at.latitude, at.longitude));
		map.findViewById(R.id.btn_loc).performClick();
		runLocationService();
		waitUntil("the route to the place", () -> markerAt(map, at.latitude, at.longitude) != null);
	}

	@Test
	public void theRouteGoesByCarBusOrOnFootWithItsSteps() throws Exception {
		sharingWithBob();
		map.findViewById(R.id.btn_show_route_info).performClick();
		ListView steps = (ListView) map.findViewById(R.id.listView);
		assertTrue(steps(steps).get(0).startsWith("1.向东北行驶"));
		assertEquals("2.到达终点", steps(steps).get(1));

		map.findViewById(R.id.btn_current).performClick();
		map.findViewById(R.id.btn_walk).performClick();
		send(bob, ann(), 3, point(BOB_LAT, BOB_LNG));
		waitUntil("the walk", () -> steps(steps).get(0).startsWith("1.向东北步行"));

		map.findViewById(R.id.btn_current).performClick();
		map.findViewById(R.id.btn_transit).performClick();
		send(bob, ann(), 3, point(39.918, 116.410));
		waitUntil("the bus", () -> steps(steps).get(0).startsWith("1.公交向东北"));
	}

	@Test
	public void aRouteThatComesAfterTheModeChangedIsListedAsDrawn() throws Exception {
		sharingWithBob();
		// the walk is chosen just as Bob's next position arrives, before the drive route asked for it
		BroadcastReceiver walk = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				map.findViewById(R.id.btn_current).performClick();
				map.findViewById(R.id.btn_walk).performClick();
			}
		};
		app().registerReceiver(walk, new IntentFilter("pointAction"), Context.RECEIVER_NOT_EXPORTED);
		try {
			send(bob, ann(), 3, point(39.918, 116.410));
			waitUntil("the drive route to Bob", () -> markerAt(map, 39.918, 116.410) != null);
		} finally {
			// Unregistering in `finally` keeps the receiver from switching modes again after the
			// wait, or after a failure.
			app().unregisterReceiver(walk);
		}
		map.findViewById(R.id.btn_show_route_info).performClick();
		assertTrue(steps((ListView) map.findViewById(R.id.listView)).get(0).startsWith("1.向东北行驶"));
	}

	/**
	 * `populateItems` makes the list build its rows from the adapter under Robolectric, so each
	 * call inside a `waitUntil` reads the current steps.
	 */
	private static List<String> steps(ListView list) {
		shadowOf(list).populateItems();
		return visibleTexts(list);
	}

	@Test
	public void withoutAFixOrTheFriendsPositionNoPointCanBeProposed() throws Exception {
		bob = online(newUid(), "Bob");
		chat = chatWith(bob, "Bob");
		in = messages(bob);
		map = openMap(chat);
		MapTouch.longPress(mapView(map), new LatLng(SPOT_LAT, SPOT_LNG));
		assertEquals("正在确认你的位置，请重新尝试", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, map.findViewById(R.id.btn_navi).getVisibility());

		runLocationService();
		received(in, 3);
		MapTouch.longPress(mapView(map), new LatLng(SPOT_LAT, SPOT_LNG));
		mapView(map).findViewById(R.id.btn_invite).performClick();
		assertEquals("暂无好友参与位置共享", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inAGroupTheProposedPointHoldsWithoutAnAnswer() throws Exception {
		sharingInAGroup();
		send(bob, room + "@sharelocation.comehere", 3, point(BOB_LAT, BOB_LNG));
		waitUntil("Bob on the map", () -> markerAt(map, BOB_LAT, BOB_LNG) != null);
		MapTouch.longPress(mapView(map), new LatLng(SPOT_LAT, SPOT_LNG));
		mapView(map).findViewById(R.id.btn_invite).performClick();
		assertEquals(room + "@conference.comehere/" + App.getUid(), received(in, 6).getFrom());
		assertNull(markerAt(map, SPOT_LAT, SPOT_LNG));

		map.findViewById(R.id.btn_loc).performClick();
		runLocationService();
		waitUntil("the route to the meeting point", () -> markerAt(map, SPOT_LAT, SPOT_LNG) != null);
	}

	@Test
	public void inAGroupTheProposerCanProposeAgain() throws Exception {
		sharingInAGroup();
		send(bob, room + "@sharelocation.comehere", 3, point(BOB_LAT, BOB_LNG));
		waitUntil("Bob on the map", () -> markerAt(map, BOB_LAT, BOB_LNG) != null);
		MapTouch.longPress(mapView(map), new LatLng(SPOT_LAT, SPOT_LNG));
		mapView(map).findViewById(R.id.btn_invite).performClick();
		received(in, 6);

		MapTouch.longPress(mapView(map), new LatLng(39.9120, 116.4010));
		assertNotNull(markerAt(map, 39.9120, 116.4010));
		mapView(map).findViewById(R.id.btn_invite).performClick();
		JSONObject again = new JSONObject(received(in, 6).getBody());
		assertEquals(39.9120, again.getDouble("lat"), 1e-5);
		assertEquals(116.4010, again.getDouble("lng"), 1e-5);
	}
}
