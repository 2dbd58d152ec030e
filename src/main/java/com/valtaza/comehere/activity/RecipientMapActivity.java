/*
 * Shows one courier location message on a map. A message id is taken from the Intent, the message
 * is loaded from the local database and marked read, and a marker with the courier's name, phone
 * and address is placed before the camera zooms to it. Each MapView lifecycle method is forwarded
 * from the matching activity callback.
 */
package com.valtaza.comehere.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.valtaza.comehere.R;
import com.valtaza.comehere.bean.chatmsg.LocationChatMsg;

/**
 * 在地图上显示快递助手的一条位置消息（快递员的位置、姓名、电话），并把这条消息设为已读。
 * 只从 Intent 取消息 id（chatMsgId），消息本身从本地数据库读取。
 */
public class RecipientMapActivity extends BaseActivity implements View.OnClickListener {

	private MapView mapView;
	private AMap aMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipient_map);
		((TextView) findViewById(R.id.titleText)).setText("快递员位置");
		((Button) findViewById(R.id.backBtn)).setOnClickListener(this);
		mapView = (MapView) findViewById(R.id.bmapsView);
		mapView.onCreate(savedInstanceState);// 此方法必须调用
		aMap = mapView.getMap();

		// -1 is the fallback when the extra is absent; the cast below assumes the stored message
		// with this id is a location message, and a null result leaves the map empty without
		// marking anything read.
		int chatMsgId = getIntent().getIntExtra("chatMsgId", -1);
		LocationChatMsg msg = (LocationChatMsg) getDB().getChatMsg(chatMsgId);
		if (msg != null) {
			getDB().setChatMsgAsRead(chatMsgId);
			LatLng latLng = new LatLng(msg.getLat(), msg.getLng());
			// anchor(0.5f, 1) puts the bottom-centre of the pin image on the coordinate; the
			// snippet stacks phone and location text on two lines.
			Marker marker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 1)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
					.position(latLng).title(msg.getName())
					.snippet(msg.getPhone() + "\n" + msg.getLocation()));
			// The info window opens straight away, so name, phone and address show without a tap;
			// the camera then animates to zoom level 16 centred on the courier.
			marker.showInfoWindow();
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed before the activity's own teardown.
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		}
	}
}
