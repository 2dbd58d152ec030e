package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

/**
 * Stand-in for the map vendor's SDK: one page of a place search.
 */
public class PoiResult {

	private final PoiSearch.Query query;
	private final ArrayList<PoiItem> pois;
	private final int pageCount;

	PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois, int pageCount) {
		this.query = query;
		this.pois = pois;
		this.pageCount = pageCount;
	}

	public PoiSearch.Query getQuery() {
		return query;
	}

	/** The places of the page. */
	public ArrayList<PoiItem> getPois() {
		return pois;
	}

	/** How many pages all the places found fill. */
	public int getPageCount() {
		return pageCount;
	}
}
