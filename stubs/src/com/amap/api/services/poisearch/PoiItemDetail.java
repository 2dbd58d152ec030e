package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map vendor's SDK: a place with its deep information. The kind of deep information
 * follows the place's type (restaurant, hotel, cinema, sight); the stand-in's data holds no offers and,
 * beyond a restaurant's kind of food, no deep details, so those are empty.
 */
public class PoiItemDetail extends PoiItem {

	public enum DeepType {
		DINING, HOTEL, CINEMA, SCENIC
	}

	private final DeepType deepType;

	PoiItemDetail(PoiItem item) {
		super(item.getPoiId(), item.getLatLonPoint(), item.getTitle(), item.getSnippet(), item.getTypeDes(),
				item.getCityName(), item.getTel());
		String type = item.getTypeDes();
		if (type.startsWith("餐饮服务"))
			deepType = DeepType.DINING;
		else if (type.startsWith("住宿服务"))
			deepType = DeepType.HOTEL;
		else if (type.endsWith("电影院"))
			deepType = DeepType.CINEMA;
		else if (type.startsWith("风景名胜"))
			deepType = DeepType.SCENIC;
		else
			deepType = null;
	}

	public List<Groupbuy> getGroupbuys() {
		return new ArrayList<Groupbuy>();
	}

	public List<Discount> getDiscounts() {
		return new ArrayList<Discount>();
	}

	/** The kind of deep information, null for a place without. */
	public DeepType getDeepType() {
		return deepType;
	}

	public Dining getDining() {
		if (deepType != DeepType.DINING)
			return null;
		String[] type = getTypeDes().split(";");
		return new Dining(type[type.length - 1], "", "");
	}

	public Hotel getHotel() {
		return deepType == DeepType.HOTEL ? new Hotel("", "", "") : null;
	}

	public Cinema getCinema() {
		return deepType == DeepType.CINEMA ? new Cinema("", "", "") : null;
	}

	public Scenic getScenic() {
		return deepType == DeepType.SCENIC ? new Scenic("", "", "") : null;
	}
}
