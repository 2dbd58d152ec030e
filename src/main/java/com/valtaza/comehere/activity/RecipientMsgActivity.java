/*
 * Lists stored location chat messages for one fixed id and lets the user act on each one. onResume
 * reloads the list from the database every time the screen shows, and the tap listener and swipe
 * menu look up rows in that same list by position. A tap opens the map screen with the message's
 * id. A swipe shows a call action and a delete action: call dials the message's phone, and delete
 * removes the message from the database and from the list.
 */
package com.valtaza.comehere.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.valtaza.comehere.R;
import com.valtaza.comehere.adapter.RecipientMsgListAdapter;
import com.valtaza.comehere.bean.chatmsg.LocationChatMsg;
import com.valtaza.comehere.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class RecipientMsgActivity extends BaseActivity implements
		View.OnClickListener {
	private SwipeMenuListView listView;
	private RecipientMsgListAdapter adapter;
	/**
	 * Only onResume fills this and only delete trims it. It is cleared and refilled in place
	 * rather than reassigned, so it stays the object handed to the adapter in onCreate.
	 */
	private List<LocationChatMsg> list = new ArrayList<LocationChatMsg>();
	private Button backBtn;
	/**
	 * Empty-state view, made visible whenever list has no entries.
	 */
	private View tipView;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipient_msg);
		listView = (SwipeMenuListView) findViewById(R.id.listView);
		tipView = findViewById(R.id.tv_tip);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("快递助手");
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		adapter = new RecipientMsgListAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long id) {
				Intent intent = new Intent(RecipientMsgActivity.this,
						RecipientMapActivity.class);
				// The position indexes list directly, so list must hold the same rows, in the same
				// order, as the adapter displays.
				intent.putExtra("chatMsgId", list.get(position).getId());
				startActivity(intent);
			}
		});
		setSwipeMenu();
	}

	private void setSwipeMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Items are added in this order, and that order gives the index seen in
				// onMenuItemClick: the call item is 0 and the delete item is 1.
				SwipeMenuItem item1 = new SwipeMenuItem(
						getApplicationContext());
				item1.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
						0xCE)));
				item1.setWidth(Utils.dp2px(getApplicationContext(), 90));
				item1.setIcon(R.drawable.ic_call);
				menu.addMenuItem(item1);
				SwipeMenuItem item2 = new SwipeMenuItem(
						getApplicationContext());
				item2.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				item2.setWidth(Utils.dp2px(getApplicationContext(), 90));
				item2.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(item2);
			}
		};
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				LocationChatMsg item = list.get(position);
				// Index 0 is the grey call item and 1 is the red delete item, matching the order
				// set in create; any other index does nothing.
				switch (index) {
				case 0:
					call(item);
					break;
				case 1:
					delete(item);
				}
			}
		});
		listView.setCloseInterpolator(new BounceInterpolator());
	}

	protected void delete(LocationChatMsg item) {
		// The row is removed from the database first and then from the in-memory list, so the next
		// onResume reload does not bring it back.
		getDB().delChatMsg(item.getId());
		list.remove(item);
		adapter.notifyDataSetChanged();
		// Only the emptied case is handled here, since the tip was already hidden while rows
		// existed.
		if (list.size() == 0) {
			tipView.setVisibility(View.VISIBLE);
		}
	}

	protected void call(LocationChatMsg msg) {
		// ACTION_CALL places the call directly rather than opening the dialer, which needs the
		// call-phone permission.
		Uri uri = Uri.parse("tel:" + msg.getPhone());
		Intent intent = new Intent(Intent.ACTION_CALL, uri);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to the foreground, so changes made elsewhere show up; the raw
		// List is copied into the typed list.
		List msgList = getDB().getChatMsgList("10000000001");
		list.clear();
		list.addAll(msgList);
		adapter.notifyDataSetChanged();
		if (list.size() > 0) {
			tipView.setVisibility(View.GONE);
		} else {
			tipView.setVisibility(View.VISIBLE);
		}
		clearNotification();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		}
	}
}
