package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the map vendor's SDK: place (POI) search. The vendor's service is not rebuilt: the
 * places are those of the stand-in's place data whose name, address or type contains the keyword (all
 * for no keyword), of the type and city asked for (any for none), and within the bound's radius of its
 * centre (nearest first when asked), cut into pages of the query's size (pages counted from 0). The
 * answer reaches the listener later, on the main thread.
 */
public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail item, int rCode);
	}

	public static class Query {
		final String query;
		final String ctgr;
		final String city;
		int pageSize = 20;
		int pageNum;
		boolean limitDiscount;
		boolean limitGroupbuy;

		public Query(String query, String ctgr, String city) {
			this.query = query;
			this.ctgr = ctgr;
			this.city = city;
		}

		public void setPageSize(int size) {
			this.pageSize = size;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public int getPageNum() {
			return pageNum;
		}

		/** Only places with discounts when true; the stand-in's places have none. */
		public void setLimitDiscount(boolean limit) {
			this.limitDiscount = limit;
		}

		/** Only places with group buys when true; the stand-in's places have none. */
		public void setLimitGroupbuy(boolean limit) {
			this.limitGroupbuy = limit;
		}
	}

	public static class SearchBound {
		final LatLonPoint center;
		final int radiusInMeters;
		final boolean isDistanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			this.center = center;
			this.radiusInMeters = radiusInMeters;
			this.isDistanceSort = isDistanceSort;
		}
	}

	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	private static boolean has(String s) {
		return s != null && s.length() > 0;
	}

	private double distance(PoiItem p) {
		return PlaceData.distance(bound.center.getLatitude(), bound.center.getLongitude(),
				p.getLatLonPoint().getLatitude(), p.getLatLonPoint().getLongitude());
	}

	public void searchPOIAsyn() {
		List<PoiItem> found = new ArrayList<PoiItem>();
		for (PoiItem p : PlaceData.all()) {
			if (has(query.query) && !p.getTitle().contains(query.query) && !p.getSnippet().contains(query.query)
					&& !p.getTypeDes().contains(query.query))
				continue;
			if (has(query.ctgr) && !p.getTypeDes().contains(query.ctgr))
				continue;
			if (!PlaceData.inCity(p, query.city) || query.limitDiscount || query.limitGroupbuy)
				continue;
			if (bound != null && distance(p) > bound.radiusInMeters)
				continue;
			found.add(p);
		}
		if (bound != null && bound.isDistanceSort) {
			Collections.sort(found, new Comparator<PoiItem>() {
				@Override
				public int compare(PoiItem a, PoiItem b) {
					return Double.compare(distance(a), distance(b));
				}
			});
		}
		int from = Math.min(found.size(), query.pageNum * query.pageSize);
		int to = Math.min(found.size(), from + query.pageSize);
		final PoiResult result = new PoiResult(query, new ArrayList<PoiItem>(found.subList(from, to)),
				(found.size() + query.pageSize - 1) / query.pageSize);
		PlaceData.deliver(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onPoiSearched(result, 0);
			}
		});
	}

	public void searchPOIDetailAsyn(String poiId) {
		PoiItemDetail detail = null;
		for (PoiItem p : PlaceData.all())
			if (p.getPoiId().equals(poiId))
				detail = new PoiItemDetail(p);
		final PoiItemDetail answer = detail;
		PlaceData.deliver(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onPoiItemDetailSearched(answer, 0);
			}
		});
	}
}
