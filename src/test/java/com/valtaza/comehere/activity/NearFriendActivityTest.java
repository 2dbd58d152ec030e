/*
 * Tests the nearby-people screen against a real server. Helper peers report positions a given
 * number of metres north of the app's fixed location through a nearby IQ, and the tests read the
 * pull-to-refresh list row by row. They cover order and distance labels, a refresh after a peer
 * moves, opening a profile, a fix that comes only after the screen was left and resumed, the kept
 * sex filter, and clearing one's own position.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NearFriendActivityTest extends PlacesTestCase {
	/** The location fix the app gets (the map stand-in's default point). */
	private static final double LAT = 39.908823, LNG = 116.397470;

	/** Another user, whose phone reported a position north of the app's fix (metres). */
	private static XMPPConnection northOfMe(String nick, int metres) throws Exception {
		XMPPConnection user = peer(newUid(), "pw", nick);
		moveNorth(user, metres);
		return user;
	}

	/** Reports the user's new position; the answer lists the people near it. */
	private static String moveNorth(XMPPConnection user, int metres) {
		// Latitude grows by metres / 111195.0 degrees, about one metre of meridian per 1/111195
		// degree; e.g. 150 m adds about 0.001349 to 39.908823, while the longitude stays the same.
		return ask(user, "nearby", "nearby#user", "all", "{\"lat\":" + (LAT + metres / 111195.0) + ",\"lng\":" + LNG
				+ ",\"uname\":\"" + uid(user) + "\"}", IQ.Type.GET);
	}

	private static String whoIsNear(XMPPConnection user) {
		// Reporting again 100 m north doubles as the query: the answer names everyone near, and
		// the clearing test searches it for my uid.
		return moveNorth(user, 100);
	}

	private static NearFriendActivity nearby(MainActivity main) {
		return fromFindTab(main, R.id.layout_nearFriend, NearFriendActivity.class);
	}

	private static ListView list(NearFriendActivity near) {
		return ((PullToRefreshListView) near.findViewById(R.id.listView)).getRefreshableView();
	}

	/** The texts (nick, distance) of each of the list's rows, shown or scrolled away, in order. */
	private static List<List<String>> rows(NearFriendActivity near) {
		ListView list = list(near);
		List<List<String>> rows = new ArrayList<List<String>>();
		// Adapter positions count header views first, so the loop skips them and stops before the
		// footers; getView with a null convertView builds a fresh row even for positions scrolled
		// off screen.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(visibleTexts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	private static List<String> people(NearFriendActivity near) {
		// The first text of each row is the nick.
		return rows(near).stream().map(row -> row.get(0)).collect(Collectors.toList());
	}

	private static void filter(NearFriendActivity near, int entry) {
		near.findViewById(R.id.nearSet).performClick();
		near.findViewById(entry).performClick();
	}

	@Test
	public void peopleNearbyShowNearestFirstWithTheirDistanceAndOpenTheirProfile() throws Exception {
		XMPPConnection bob = northOfMe("Bob", 150);
		northOfMe("Cid", 450);
		NearFriendActivity near = nearby(startLoggedIn(newUid(), "pw", "Ann"));
		waitUntil("Bob and Cid", () -> people(near).contains("Cid"));
		// Bob at 150 m must carry the 200 m label and Cid at 450 m the 500 m label; containsAll
		// ignores order, which the next line checks.
		assertTrue(rows(near).containsAll(List.of(List.of("Bob", "200米以内"), List.of("Cid", "500米以内"))));
		assertTrue(people(near).indexOf("Bob") < people(near).indexOf("Cid"));

		moveNorth(bob, 950);
		// After Bob moves to 950 m north, a pull refresh must fetch again, and Bob then sorts
		// after Cid with the 1000 m label.
		pull((PullToRefreshListView) near.findViewById(R.id.listView), true);
		waitUntil("Bob further away", () -> rows(near).contains(List.of("Bob", "1000米以内")));
		assertTrue(people(near).indexOf("Bob") > people(near).indexOf("Cid"));

		// ListView positions include headers, so the header count is added to Bob's index in
		// people(), which counts rows only.
		list(near).performItemClick(null, list(near).getHeaderViewsCount() + people(near).indexOf("Bob"), 0);
		Intent profile = shadowOf(near).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(uid(bob), profile.getStringExtra("uid"));
	}

	@Test
	public void leavingBeforeTheFirstFixAndComingBackLocatesAndFetchesThen() throws Exception {
		northOfMe("Fay", 100);
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		tab(main, 2);
		main.findViewById(R.id.layout_nearFriend).performClick();
		// beforeTheFix builds the screen while no location fix has arrived; stopping and
		// restarting it must still end in a fetch that lists Fay.
		ActivityController<NearFriendActivity> screen = beforeTheFix(NearFriendActivity.class);
		screen.pause().stop();
		screen.restart().resume().visible();
		waitUntil("Fay", () -> people(screen.get()).contains("Fay"));
	}

	@Test
	public void theSexFilterShowsOnlyWomenOrOnlyMenAndIsKeptForNextTime() throws Exception {
		XMPPConnection dora = northOfMe("Dora", 200);
		// Dora's profile gets sex 0, the value the women filter keeps; Dan's sex stays as created.
		ask(dora, "user", "user#info", "update", "{\"uname\":\"" + uid(dora) + "\",\"sex\":0}", IQ.Type.SET);
		northOfMe("Dan", 300);
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		NearFriendActivity near = nearby(main);
		waitUntil("Dora and Dan", () -> people(near).containsAll(List.of("Dora", "Dan")));

		filter(near, R.id.seekGril);
		waitUntil("only women", () -> !people(near).contains("Dan"));
		assertTrue(people(near).contains("Dora"));
		filter(near, R.id.seekBoy);
		waitUntil("only men", () -> people(near).contains("Dan"));
		assertFalse(people(near).contains("Dora"));

		// After finishing and reopening, the men filter chosen last must still apply without being
		// picked again.
		near.finish();
		NearFriendActivity again = nearby(main);
		waitUntil("men again", () -> people(again).contains("Dan"));
		assertFalse(people(again).contains("Dora"));
	}

	@Test
	public void clearingMyPositionHidesMeFromOthersAndCloses() throws Exception {
		XMPPConnection eve = northOfMe("Eve", 100);
		NearFriendActivity near = nearby(startLoggedIn(newUid(), "pw", "Ann"));
		waitUntil("Eve", () -> people(near).contains("Eve"));
		// Before clearing, Eve's nearby answer must name me.
		assertTrue(whoIsNear(eve).contains(App.getUid()));

		near.findViewById(R.id.nearSet).performClick();
		near.findViewById(R.id.clearPosition).performClick();
		// The dialog's confirm button carries the id logout.
		ShadowDialog.getLatestDialog().findViewById(R.id.logout).performClick();
		waitUntil("the confirmation", () -> dialogTexts().contains("位置信息已清除。"));
		confirmDialog();
		assertTrue(near.isFinishing());
		assertFalse(whoIsNear(eve).contains(App.getUid()));
	}
}
