package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNavi;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.navi.TTSController;
import com.valtaza.comehere.services.LocationService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Live location sharing as the app starts it: first login, a friend, the chat's "嘿", the map. */
public abstract class MapTestCase extends ChatTestCase {
	/** The fix the map stand-in reports (its default point). */
	protected static final double LAT = 39.908823, LNG = 116.397470;

	/** Bob's position, and a spot near both. */
	protected static final double BOB_LAT = 39.915, BOB_LNG = 116.404, SPOT_LAT = 39.9105, SPOT_LNG = 116.3995;

	protected XMPPConnection bob;
	protected PacketCollector in;
	protected ChatActivity chat;
	protected ChatMapActivity map;
	/** The group of Ann, Bob and Cat, and Bob in its share-location room. */
	protected String room;
	protected MultiUserChat bobSharing;
	private final List<ActivityController<ChatMapActivity>> maps = new ArrayList<ActivityController<ChatMapActivity>>();
	private ServiceController<LocationService> location;
	/**
	 * Start ids handed out, counting from 1 as Android does.
	 */
	private int starts;

	/** As in a new process: no shared chats, no navigation listeners, no speech engine (statics outlive tests). */
	@Before
	public void freshProcess() {
		App.setChatIdsMap(null);
		AMapNavi.getInstance(app()).destroy();
		TTSController.getInstance(app()).destroy();
	}

	@After
	public void closeMaps() {
		for (ActivityController<ChatMapActivity> m : maps) {
			// Every map a test opened is finished here.
			m.pause().stop().destroy();
		}
		if (location != null) {
			location.destroy();
		}
	}

	/** "Ann", friends with the other user from before, logs in and opens their chat from her contacts. */
	protected static ChatActivity chatWith(XMPPConnection friend, String nick) throws Exception {
		return openChat(loginWithFriends(newUid(), "Ann", friend), nick);
	}

	/** Taps "嘿" and follows the app to the map, whose location service is not started yet. */
	protected ChatMapActivity openMap(ChatActivity chat) {
		chat.findViewById(R.id.comeTxt).performClick();
		// The map is built from the very intent the chat started, so it sees the same extras.
		maps.add(Robolectric.buildActivity(ChatMapActivity.class, shadowOf(chat).getNextStartedActivity()).setup());
		return maps.get(maps.size() - 1).get();
	}

	/** Another screen opens over the map: the map is paused and stopped. */
	protected void leaveMap() {
		maps.get(maps.size() - 1).pause().stop();
	}

	/** The app's SINGLE_TOP|CLEAR_TOP intent brings the stopped map back: restarted, handed the intent, resumed. */
	protected void backToMap(Intent intent) {
		// Exactly these two flags; any other flag fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
		// The order for a stopped activity brought back to the top: restart, then the new intent,
		// then resume.
		maps.get(maps.size() - 1).restart().newIntent(intent).resume();
	}

	/** Taps "嘿" and follows the app to the map; the location service gets the map's start. */
	protected ChatMapActivity hey(ChatActivity chat) {
		ChatMapActivity opened = openMap(chat);
		runLocationService();
		return opened;
	}

	/** Ann shares her position with Bob, who shares his: the map routes to him. */
	protected void sharingWithBob() throws Exception {
		bob = online(newUid(), "Bob");
		chat = chatWith(bob, "Bob");
		in = messages(bob);
		map = hey(chat);
		// Ann's map first sends Bob a message of body type 3; his answer of the same type carries
		// his position.
		received(in, 3);
		send(bob, App.getUid() + "@comehere", 3, point(BOB_LAT, BOB_LNG));
		// A marker at Bob's point shows his position was taken in.
		waitUntil("the route to Bob", () -> markerAt(map, BOB_LAT, BOB_LNG) != null);
	}

	/** Ann creates a group with Bob and Cat as the app does and shares there; Bob joins the group's share room. */
	protected void sharingInAGroup() throws Exception {
		bob = online(newUid(), "Bob");
		XMPPConnection cat = online(newUid(), "Cat");
		MainActivity main = loginWithFriends(newUid(), "Ann", bob, cat);
		myGroups(main).findViewById(R.id.createBtn).performClick();
		AddMCFriendActivity create = follow(AddMCFriendActivity.class);
		AbsListView friends = (AbsListView) create.findViewById(R.id.elist);
		row(friends, "Bob").performClick();
		row(friends, "Cat").performClick();
		create.findViewById(R.id.addBtn).performClick();
		chat = follow(ChatActivity.class);
		// The new group's id comes back as the chat's "chatId" extra.
		room = chat.getIntent().getStringExtra("chatId");
		in = messages(bob);
		map = hey(chat);
		bobSharing = new MultiUserChat(bob, room + "@sharelocation.comehere");
		bobSharing.join(uid(bob));
	}

	/** Hands the app's start commands to the one LocationService, created at the first, as Android does. */
	protected void runLocationService() {
		Intent next;
		// Drains every started service; only LocationService starts are run, the rest are dropped.
		while ((next = shadowOf(app()).getNextStartedService()) != null) {
			if (next.getComponent().getClassName().equals(LocationService.class.getName())) {
				// Created once, as Android does not recreate a running service; each start goes to
				// the same instance with the next id.
				if (location == null) {
					location = Robolectric.buildService(LocationService.class, next).create();
				}
				location.withIntent(next).startCommand(0, ++starts);
			}
		}
	}

	protected static PacketCollector messages(XMPPConnection conn) {
		return conn.createPacketCollector(new PacketTypeFilter(Message.class));
	}

	/** The next message of that body type (subject), skipping others. */
	protected static Message received(PacketCollector in, int bodyType) {
		// An array, so the lambda can hand back what it found.
		Message[] found = new Message[1];
		waitUntil("a message of body type " + bodyType, () -> {
			Message m;
			// Polling stops at the first match, so later messages stay queued for the next call;
			// messages of other types are consumed and lost.
			while (found[0] == null && (m = (Message) in.pollResult()) != null) {
				if (String.valueOf(bodyType).equals(m.getSubject())) {
					found[0] = m;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static void send(XMPPConnection from, String to, int bodyType, String body) {
		// An address containing "@comehere" is a person and gets chat; anything else, such as a
		// room's address, gets groupchat.
		Message m = new Message(to, to.contains("@comehere") ? Message.Type.chat : Message.Type.groupchat);
		m.setSubject(String.valueOf(bodyType));
		m.setBody(body);
		from.sendPacket(m);
	}

	protected static String point(double lat, double lng) {
		// Java's own double text, e.g. point(39.915, 116.404) gives {"lat":39.915,"lng":116.404}.
		return "{\"lat\":" + lat + ",\"lng\":" + lng + "}";
	}

	protected static MapView mapView(ChatMapActivity activity) {
		return (MapView) activity.findViewById(R.id.bmapsView);
	}

	/** The shown marker at that point, or null. */
	protected static Marker markerAt(ChatMapActivity activity, double lat, double lng) {
		for (Marker m : mapView(activity).getMap().getMapScreenMarkers()) {
			// Within 1e-5 degrees on each axis, about a metre of latitude, so rounding does not
			// break the match.
			if (Math.abs(m.getPosition().latitude - lat) < 1e-5 && Math.abs(m.getPosition().longitude - lng) < 1e-5) {
				return m;
			}
		}
		return null;
	}
}
