package com.amap.api.services.core;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the map vendor's SDK (not part of its API): the stand-in's own place data and helpers.
 * The vendor's web services are not rebuilt; places come from the small file places.txt next to the
 * services package on the classpath, distances are great-circle (haversine) distances, and results are
 * handed to the listeners on the main thread, later, as the real services do.
 */
public final class PlaceData {

	/** How far from a place the data still tells the address and city. */
	private static final double COVERED_METRES = 20000;
	private static List<PoiItem> places;

	private PlaceData() {
	}

	/** All places of the data file, in file order; the poi id is "P" + line number in the data. */
	public static synchronized List<PoiItem> all() {
		if (places == null) {
			List<PoiItem> list = new ArrayList<PoiItem>();
			InputStream in = PlaceData.class.getResourceAsStream("/com/amap/api/services/places.txt");
			if (in != null) {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line;
					while ((line = r.readLine()) != null) {
						if (line.trim().length() == 0 || line.startsWith("#"))
							continue;
						String[] f = line.split("\\|", -1);
						list.add(new PoiItem("P" + (list.size() + 1), new LatLonPoint(Double.parseDouble(f[3]),
								Double.parseDouble(f[4])), f[0], f[1], f[2], f[5], f[6]));
					}
					r.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			places = Collections.unmodifiableList(list);
		}
		return places;
	}

	/** The place nearest to the point, or null when no place lies within COVERED_METRES of it. */
	public static PoiItem nearest(double lat, double lng) {
		PoiItem best = null;
		double bestDistance = COVERED_METRES;
		for (PoiItem p : all()) {
			double d = distance(lat, lng, p.getLatLonPoint().getLatitude(), p.getLatLonPoint().getLongitude());
			if (d < bestDistance) {
				bestDistance = d;
				best = p;
			}
		}
		return best;
	}

	/** Whether the place lies in the city ("北京" or "北京市"); any place does for no city. */
	public static boolean inCity(PoiItem place, String city) {
		return city == null || city.length() == 0 || place.getCityName().startsWith(city)
				|| city.startsWith(place.getCityName());
	}

	/** Great-circle distance in metres. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** The compass direction (eight points, in Chinese) from the first point to the second. */
	public static String direction(double lat1, double lng1, double lat2, double lng2) {
		double y = Math.sin(Math.toRadians(lng2 - lng1)) * Math.cos(Math.toRadians(lat2));
		double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
				- Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lng2 - lng1));
		double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
		String[] names = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };
		return names[(int) Math.round(bearing / 45) % 8];
	}

	/** A distance as it is read out: metres below one kilometre, else kilometres with one decimal. */
	public static String distanceText(double metres) {
		if (metres < 1000)
			return Math.round(metres) + "米";
		return Math.round(metres / 100) / 10.0 + "公里";
	}

	/** Runs the delivery later on the main thread. */
	public static void deliver(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
