/*
 * Drives the place search screen opened from the Find tab against the test backends: typed text
 * brings input tips, Enter lists nearby places, tapping a row shows details, and the
 * pull-to-refresh list pages through larger results. openSearch or openSearchBeforeTheFix must run
 * first, because they set the search and results fields that box, places and tap read. One test
 * follows the results onto the map screen and checks its markers, place panel, search-around,
 * route and navigation buttons.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapTouch;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import com.valtaza.comehere.R;
import com.valtaza.comehere.pulltorefresh.PullToRefreshBase.Mode;
import com.valtaza.comehere.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;

public class PoiSearchActivityTest extends PlacesTestCase {
	/**
	 * The screen under test; null until openSearch or openSearchBeforeTheFix sets it.
	 */
	private PoiSearchActivity search;
	/**
	 * The result list of that same screen; places and tap go through its inner ListView.
	 */
	private PullToRefreshListView results;

	private void openSearch() throws Exception {
		// the touch mode a finger gives: pulling the list up from its end needs it
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// fromFindTab shows tab 2, clicks the search row and follows the screen the app starts.
		search = fromFindTab(startLoggedIn(newUid(), "pw", "Ann"), R.id.layout_search, PoiSearchActivity.class);
		results = (PullToRefreshListView) search.findViewById(R.id.listView);
	}

	/** Opens the search from the Find tab; the user acts on it before the first location fix has come. */
	private void openSearchBeforeTheFix() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		tab(main, 2);
		main.findViewById(R.id.layout_search).performClick();
		// beforeTheFix only creates, starts and resumes the screen and does not run what the
		// screen posted, so the search below is asked for before any location fix has arrived.
		search = beforeTheFix(PoiSearchActivity.class).get();
		results = (PullToRefreshListView) search.findViewById(R.id.listView);
	}

	/**
	 * Looked up on each call, so it always reads the current search screen.
	 */
	private AutoCompleteTextView box() {
		return (AutoCompleteTextView) search.findViewById(R.id.searchContent);
	}

	/** Types the keyword and presses Enter. */
	private void searchFor(String keyword) {
		box().setText(keyword);
		box().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** The names of the places listed (the rows' first texts). */
	private List<String> places() {
		ListView list = results.getRefreshableView();
		List<String> names = new ArrayList<String>();
		// Header and footer rows are skipped: with one header, one footer and a count of 12,
		// indices 1 to 10 give the 10 places.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			// Each row is built fresh by the adapter, with no view to reuse, and its first visible
			// text is taken as the place name.
			names.add(visibleTexts(list.getAdapter().getView(i, null, list)).get(0));
		}
		return names;
	}

	private void tap(String place) {
		ListView list = results.getRefreshableView();
		// ListView positions count the header rows, so the header count is added to the name's
		// index among the places.
		list.performItemClick(null, list.getHeaderViewsCount() + places().indexOf(place), 0);
	}

	@Test
	public void aKeywordFindsNearbyPlacesWithTipsDetailsAndPagesToPullThrough() throws Exception {
		openSearch();
		box().setText("天安门");
		// Setting the text without pressing Enter is enough to request tips; the box's adapter
		// stays null until they arrive.
		waitUntil("input tips", () -> box().getAdapter() != null);
		ListAdapter tips = box().getAdapter();
		assertEquals(List.of("天安门广场", "天安门东地铁站"), List.of(tips.getItem(0), tips.getItem(1)));

		searchFor("天安门");
		waitUntil("the places", () -> !places().isEmpty());
		assertEquals(List.of("天安门东地铁站", "劳动人民文化宫", "天安门广场"), places());
		// Three results fit on one page, so no pulling is offered.
		assertEquals(Mode.DISABLED, results.getMode());
		assertEquals(View.VISIBLE, search.findViewById(R.id.mapBtn).getVisibility());
		tap("天安门东地铁站");
		// A place without detail gives only a toast; one with detail opens a dialog whose first
		// text joins the address, phone and type lines.
		waitUntil("no details", () -> "此Poi点没有深度信息".equals(toast()));
		tap("天安门广场");
		waitUntil("the details", () -> dialogTexts().contains("确认"));
		String details = dialogTexts().get(0);
		assertTrue(details, details.startsWith("地址：东城区东长安街\n电话：010-00000001\n类型：风景名胜"));

		searchFor("区");
		// A broader keyword fills a first page of 10, so only pulling from the end is enabled.
		waitUntil("page 1", () -> places().size() == 10);
		assertEquals(Mode.PULL_FROM_END, results.getMode());
		pull(results, false);
		waitUntil("page 2", () -> places().size() == 2);
		assertEquals(List.of("王府井电影院", "前门大街"), places());
		// Page 2 holds the last 2 places, so only pulling from the start, back to page 1, is
		// enabled.
		assertEquals(Mode.PULL_FROM_START, results.getMode());
		pull(results, true);
		waitUntil("page 1 again", () -> places().size() == 10);
		assertEquals("天安门东地铁站", places().get(0));
	}

	@Test
	public void anEmptyKeywordSearchesNothingAndAnUnknownOneShowsTheNoDataTip() throws Exception {
		openSearch();
		searchFor("天安门");
		waitUntil("the places", () -> places().size() == 3);
		searchFor("");
		// Idling runs anything the empty search posted; the list still holds the 3 earlier places
		// and the progress bar stays hidden, so no search started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, places().size());
		assertEquals(View.INVISIBLE, search.findViewById(R.id.progressBar).getVisibility());

		searchFor("火星");
		// A keyword with no match empties the list, shows the no-data tip and hides the map
		// button.
		waitUntil("the no-data tip", () -> search.findViewById(R.id.tv_tip).getVisibility() == View.VISIBLE);
		assertEquals(List.of(), places());
		assertEquals(View.INVISIBLE, search.findViewById(R.id.mapBtn).getVisibility());
	}

	@Test
	public void aSearchAskedForBeforeTheFirstFixRunsWhenTheFixComes() throws Exception {
		openSearchBeforeTheFix();
		searchFor("天安门");
		waitUntil("the places", () -> places().size() == 3);
		// The search typed before the fix ran once the fix came, and the hidden progress bar shows
		// that it finished.
		assertEquals(View.INVISIBLE, search.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void aPageThatComesBackEmptyEndsThePull() throws Exception {
		openSearch();
		searchFor("区");
		waitUntil("page 1", () -> places().size() == 10);
		// Leaves the list empty after a full page, so the pull below has no rows to add to.
		searchFor("火星");
		waitUntil("the no-data tip", () -> search.findViewById(R.id.tv_tip).getVisibility() == View.VISIBLE);
		// frames come only as the clock moves: the refreshing header's spinner turns for as long as
		// the pull lasts
		ShadowChoreographer.setPaused(true);
		pull(results, false);
		assertTrue(results.isRefreshing());
		waitUntil("the pull's end", () -> !results.isRefreshing());
	}

	@Test
	public void theResultsShowOnAMapWhereAPlaceGetsItsDetailsARouteAndNavigation() throws Exception {
		openSearch();
		searchFor("天安门");
		waitUntil("the places", () -> places().size() == 3);
		search.findViewById(R.id.mapBtn).performClick();
		PoiMapActivity map = follow(PoiMapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.id.bmapsView);
		waitUntil("the places' markers", () -> marker(mapView, "天安门广场") != null);
		// The searched centre has its own marker; tapping it opens its info window but leaves the
		// place panel hidden.
		Marker centre = marker(mapView, "搜索位置，查其周边");
		MapTouch.tap(mapView, centre.getPosition());
		assertTrue(centre.isInfoWindowShown());
		assertEquals(View.GONE, map.findViewById(R.id.view_point_info).getVisibility());
		Marker square = marker(mapView, "天安门广场");
		MapTouch.tap(mapView, square.getPosition());
		// The panel shows the place's 1-based position in the list and its name: this place is
		// third, hence the 3. prefix.
		assertEquals("3.天安门广场", ((TextView) map.findViewById(R.id.txt_point)).getText().toString());
		waitUntil("the details", () -> square.getSnippet().startsWith("地址：东城区东长安街\n电话：010-00000001"));

		map.findViewById(R.id.btn_search_poi).performClick();
		// Search-around starts a new place search centred on the chosen marker, passed as a double
		// array extra with the latitude at index 0.
		Intent around = shadowOf(map).getNextStartedActivity();
		assertEquals(PoiSearchActivity.class.getName(), around.getComponent().getClassName());
		assertEquals(square.getPosition().latitude, around.getDoubleArrayExtra("point")[0], 1e-9);

		map.findViewById(R.id.btn_confirm_point).performClick();
		TextView route = (TextView) map.findViewById(R.id.text_route_info);
		waitUntil("the drive", () -> route.getVisibility() == View.VISIBLE);
		// The drive shows the distance in kilometres and the time; walking the same distance of
		// about 0.6 km shows 7 minutes, with a 约 prefix.
		assertTrue(route.getText().toString(), route.getText().toString().matches("0\\.6\\d*公里/0分钟"));
		map.findViewById(R.id.btn_walk).performClick();
		waitUntil("the walk", () -> route.getText().toString().startsWith("约"));
		assertTrue(route.getText().toString(), route.getText().toString().matches("约0\\.6\\d*公里/7分钟"));
		map.findViewById(R.id.btn_next_node).performClick();
		// Next node moves the route's step counter to 2.
		assertEquals("节点2", ((TextView) map.findViewById(R.id.text_node_num)).getText().toString());

		map.findViewById(R.id.btn_navi).performClick();
		follow(NaviCustomActivity.class);
	}

	/**
	 * Returns the first on-screen marker with exactly that title, or null, so waitUntil can poll
	 * it until the marker appears.
	 */
	private static Marker marker(MapView map, String title) {
		return map.getMap().getMapScreenMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst()
				.orElse(null);
	}
}
