package com.amap.api.services.help;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map vendor's SDK: input tips. The vendor's service is not rebuilt: the tips are the
 * places of the stand-in's place data whose name contains the keyword, in the given city (any city
 * when none is given). They reach the listener later, on the main thread.
 */
public class Inputtips {

	public interface InputtipsListener {
		void onGetInputtips(List<Tip> tipList, int rCode);
	}

	private final InputtipsListener listener;

	public Inputtips(Context context, InputtipsListener listener) {
		this.listener = listener;
	}

	public void requestInputtips(String keyword, String city) throws AMapException {
		if (keyword == null || keyword.length() == 0)
			throw new AMapException("无效的参数 - IllegalArgumentException");
		final List<Tip> tips = new ArrayList<Tip>();
		for (PoiItem p : PlaceData.all()) {
			if (p.getTitle().contains(keyword) && PlaceData.inCity(p, city))
				tips.add(new Tip(p.getTitle()));
		}
		PlaceData.deliver(new Runnable() {
			@Override
			public void run() {
				listener.onGetInputtips(tips, 0);
			}
		});
	}
}
