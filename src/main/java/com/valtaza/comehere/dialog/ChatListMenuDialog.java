/*
 * Shows a titled list of menu rows and reports which one was tapped, then closes itself. Callers
 * chain setTitle, addMenuContent and setOnMenuItemClick, each of which returns the dialog. The
 * inner adapter and the click handler both read the shared contents list, so row position i maps
 * to contents entry i.
 */
package com.valtaza.comehere.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtaza.comehere.R;

import java.util.ArrayList;
import java.util.List;

public class ChatListMenuDialog extends BaseDialog implements AdapterView.OnItemClickListener{
	
	public static final int CANCEL = R.id.btnCancel;
	public static final int OK = R.id.btnConfirm;
	
	private TextView title;
	private ListView contentListView;
	private ChatListMenuAdapter adapter;
	private OnMenuItemClick onMenuItemClick;
	/**
	 * Each entry is a string resource id shown as one row, in the order added; a duplicate gives a
	 * duplicate row.
	 */
	private List<Integer> contents;

	public ChatListMenuDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_chatlist_menu);
		contents = new ArrayList<Integer>();
		title = (TextView)findViewById(R.id.dlgTitle);
		contentListView = (ListView)findViewById(R.id.listView);
		adapter = new ChatListMenuAdapter();
		contentListView.setAdapter(adapter);
		contentListView.setOnItemClickListener(this);
	}

	public ChatListMenuDialog setTitle(String value) {
		title.setText(value);
		return this;
	}
	
	public ChatListMenuDialog addMenuContent(int content) {
		contents.add(content); 
		// Redraws rows already on screen when items are added after the dialog is shown.
		adapter.notifyDataSetChanged();
		return this;
	}
	
	public ChatListMenuDialog setOnMenuItemClick(OnMenuItemClick onMenuItemClick) {
		this.onMenuItemClick = onMenuItemClick;
		return this;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(onMenuItemClick!=null) {
			// The listener gets the stored id, not the position; the dialog dismisses even when no
			// listener is set.
			onMenuItemClick.onMenuItemClick(contents.get(position));
		}
		dismiss();
	}
	
	private class ChatListMenuAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		
		public ChatListMenuAdapter() {
			inflater = LayoutInflater.from(getContext());
		}
		
		@Override
		public int getCount() {
			return contents.size();
		}

		@Override
		public Object getItem(int position) {
			// Nothing reads the adapter's items or ids; clicks look up contents by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their holder in the view tag, which skips findViewById on rebind.
			if(convertView==null) {
				convertView = inflater.inflate(R.layout.item_chatlist_menu, null);
				holder = new ViewHolder();
				holder.menu = (TextView)convertView.findViewById(R.id.menuText);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The Integer unboxes, so setText(int) resolves it as a string resource.
			holder.menu.setText(contents.get(position));
			return convertView;
		}
		
		private class ViewHolder {
			private TextView menu;
		}
	}
	
	public interface OnMenuItemClick {
		void onMenuItemClick(int content);
	}

}
