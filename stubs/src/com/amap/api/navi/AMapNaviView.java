package com.amap.api.navi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import java.util.List;

/**
 * Stand-in for the map vendor's SDK: the navigation view. The renderer is not rebuilt: it draws a plain
 * background, the calculated route as a line fitted to the view, where navigation has got to as a dot,
 * and the latest guidance as text. It follows navigation from onCreate to onDestroy.
 */
public class AMapNaviView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private NaviLatLng position;
	private String guidance = "";
	private final AMapNaviListener listener = new AMapNaviListener() {
		@Override
		public void onInitNaviFailure() {
		}

		@Override
		public void onInitNaviSuccess() {
		}

		@Override
		public void onStartNavi(int type) {
		}

		@Override
		public void onTrafficStatusUpdate() {
		}

		@Override
		public void onLocationChange(AMapNaviLocation location) {
			position = location.getCoord();
			invalidate();
		}

		@Override
		public void onGetNavigationText(int type, String text) {
			guidance = text;
			invalidate();
		}

		@Override
		public void onEndEmulatorNavi() {
		}

		@Override
		public void onArriveDestination() {
			List<NaviLatLng> route = AMapNavi.getInstance(getContext()).getRoute();
			if (!route.isEmpty())
				position = route.get(route.size() - 1);
			invalidate();
		}

		@Override
		public void onCalculateRouteSuccess() {
		}

		@Override
		public void onCalculateRouteFailure(int errorInfo) {
		}

		@Override
		public void onReCalculateRouteForYaw() {
		}

		@Override
		public void onReCalculateRouteForTrafficJam() {
		}

		@Override
		public void onArrivedWayPoint(int wayID) {
		}

		@Override
		public void onGpsOpenStatus(boolean enabled) {
		}
	};

	public AMapNaviView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE3));
	}

	/**
	 * Only joins navigation as a listener; the SDK's onCreate also sets up the view's map.
	 */
	public void onCreate(Bundle savedInstanceState) {
		AMapNavi.getInstance(getContext()).setAMapNaviListener(listener);
	}

	public void onDestroy() {
		AMapNavi.getInstance(getContext()).removeAMapNaviListener(listener);
	}

	/**
	 * Draws no map, unlike the SDK's view: only straight segments between route points on a plain
	 * background.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		List<NaviLatLng> route = AMapNavi.getInstance(getContext()).getRoute();
		if (!route.isEmpty()) {
			double south = 90, north = -90, west = 180, east = -180;
			for (NaviLatLng p : route) {
				south = Math.min(south, p.getLatitude());
				north = Math.max(north, p.getLatitude());
				west = Math.min(west, p.getLongitude());
				east = Math.max(east, p.getLongitude());
			}
			double margin = 48 * density;
			// Degrees of latitude and longitude share one scale with no map projection, so away
			// from the equator a route looks stretched east-west.
			double scale = Math.min((getWidth() - 2 * margin) / Math.max(east - west, 1e-6),
					(getHeight() - 2 * margin) / Math.max(north - south, 1e-6));
			float[] last = null;
			paint.setStrokeWidth(6 * density);
			paint.setColor(Color.rgb(0x2E, 0x7D, 0xD7));
			for (NaviLatLng p : route) {
				float[] s = { (float) (getWidth() / 2.0 + (p.getLongitude() - (west + east) / 2) * scale),
						(float) (getHeight() / 2.0 - (p.getLatitude() - (south + north) / 2) * scale) };
				if (last != null)
					canvas.drawLine(last[0], last[1], s[0], s[1], paint);
				last = s;
			}
			if (position != null) {
				paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
				canvas.drawCircle((float) (getWidth() / 2.0 + (position.getLongitude() - (west + east) / 2) * scale),
						(float) (getHeight() / 2.0 - (position.getLatitude() - (south + north) / 2) * scale),
						8 * density, paint);
			}
		}
		paint.setColor(Color.BLACK);
		paint.setTextSize(18 * density);
		canvas.drawText(guidance, 16 * density, 32 * density, paint);
	}
}
