/*
 * Lets the user pick a chat background from a fixed set of drawables shown in a grid, either as
 * the global default or for one conversation. When the intent carries a uid, reads and writes go
 * to that conversation's setting; otherwise they go to the global one. currentBgId holds the
 * chosen resource id. A grid tap stores it through the preferences and redraws the grid, whose
 * cells mark the entry equal to currentBgId.
 */
package com.valtaza.comehere.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.util.Utils;

public class SetChatBgActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView titleText;
	private Button backBtn;
	private View fromPhotoRl;
	private PreferenceUtils pref;
	/**
	 * The chosen background's drawable resource id, compared against entries in imgs.
	 */
	private int currentBgId;
	/**
	 * Null means the global background is being set; it is taken from the "uid" extra when extras
	 * are present.
	 */
	private String chattingUid = null;
	private GridView gridView;
	/**
	 * The grid shows these in order, so grid position pos maps to imgs[pos].
	 */
	private int[] imgs = { R.drawable.chat_bg_default, R.drawable.chat_bg_1,
			R.drawable.chat_bg_2, R.drawable.chat_bg_3, R.drawable.chat_bg_4,
			R.drawable.chat_bg_5 };
	private MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setchatbg);
		Bundle extras = getIntent().getExtras();
		pref = getPref();
		// The global value is read first and then overwritten when extras exist, so with a uid the
		// per-chat value wins; both reads fall back to chat_bg_default.
		currentBgId = pref.getChatBackground(R.drawable.chat_bg_default);
		if (extras != null) {
			chattingUid = extras.getString("uid");
			currentBgId = pref.getCurrentChatBg(chattingUid,
					R.drawable.chat_bg_default);
		}
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
		// For example, tapping the third cell (pos 2) stores chat_bg_2.
		currentBgId = imgs[pos];
		if (chattingUid != null) {
			pref.setCurrentChatBg(chattingUid, currentBgId);
		} else {
			pref.setChatBackground(currentBgId);
		}
		// Redraws the grid so every cell rechecks currentBgId and only the new choice shows its
		// mark.
		this.adapter.notifyDataSetChanged();
	}

	private void initView() {
		fromPhotoRl = findViewById(R.id.selectfromphotorl);
		gridView = (GridView) findViewById(R.id.gridView);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("设置聊天背景");
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		fromPhotoRl.setOnClickListener(this);
		adapter = new MyAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int[] display;

		MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			// Only display[1] is used below, to size the cells.
			display = Utils.getDisplayMetrics(context);
		}

		public int getCount() {
			return imgs.length;
		}

		/**
		 * Returns the position itself rather than a drawable; image lookups use imgs[pos] instead.
		 */
		public Object getItem(int item) {
			return item;
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(int pos, View v, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and then reused; the holder caches the two image views so
			// recycled cells skip findViewById.
			if (v == null) {
				v = inflater.inflate(R.layout.item_grid_set_bg, null);
				holder = new ViewHolder();
				holder.image = (ImageView) v.findViewById(R.id.imageBg);
				holder.selectedView = (ImageView) v
						.findViewById(R.id.selectedIcon);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			holder.image.setImageResource(imgs[pos]);
			// Each image is a square one third of display[1] minus 30 px on a side; with
			// display[1] of 1080 that is 360 - 30 = 330 px.
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(display[1] / 3 - 30,
					display[1] / 3 - 30);
			holder.image.setLayoutParams(param);

			// Both branches set visibility because a recycled view may still carry the mark from
			// an earlier position.
			if (currentBgId == imgs[pos]) {
				holder.selectedView.setVisibility(View.VISIBLE);
			} else {
				holder.selectedView.setVisibility(View.INVISIBLE);
			}
			return v;
		}

		private class ViewHolder {
			private ImageView image;
			private ImageView selectedView;
		}
	}
}
