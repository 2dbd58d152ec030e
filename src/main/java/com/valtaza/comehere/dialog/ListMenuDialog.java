/*
 * Centred, four-fifths-wide menu dialog that lists string resource ids added with addMenuContent,
 * with an optional title. The inner adapter renders the shared contents list, and a row tap hands
 * that row's id to the OnMenuItemClick listener before the dialog closes. Items and the title can
 * be added before or after show, since each add refreshes the adapter.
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

public class ListMenuDialog extends BaseDialog implements AdapterView.OnItemClickListener {
    public static final int OK = R.id.btnConfirm;
    public static final int CANCEL = R.id.btnCancel;
    /**
     * String resource ids in display order; the adapter and onItemClick both index into this list
     * by row position.
     */
    private List<Integer> contents;
    private TextView title;
    private ListView contentListView;
    private ChatListMenuAdapter adapter;
    private OnMenuItemClick onMenuItemClick;

    public ListMenuDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_chatlist_menu);
        contents = new ArrayList<>();
        title = (TextView) findViewById(R.id.dlgTitle);
        // Hidden until setTitle is called.
        title.setVisibility(View.GONE);
        contentListView = (ListView) findViewById(R.id.listView);
        adapter = new ChatListMenuAdapter();
        contentListView.setAdapter(adapter);
        contentListView.setOnItemClickListener(this);
    }

    public ListMenuDialog setTitle(String titleStr) {
        title.setText(titleStr);
        title.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Duplicates are kept, each as its own row. notifyDataSetChanged makes a list that is already
     * shown pick up the new row.
     */
    public ListMenuDialog addMenuContent(int content) {
        contents.add(content);
        adapter.notifyDataSetChanged();
        return this;
    }

    public ListMenuDialog setOnMenuItemClick(OnMenuItemClick onMenuItemClick) {
        this.onMenuItemClick = onMenuItemClick;
        return this;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (onMenuItemClick != null) {
            // Looks the id up in contents by position rather than through the adapter, whose
            // getItem returns null.
            onMenuItemClick.onMenuItemClick(contents.get(position));
        }
        dismiss();
    }

    public interface OnMenuItemClick {
        void onMenuItemClick(int content);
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
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflates a row only when there is no recycled view. The ViewHolder tag avoids
                // repeating findViewById when a view is reused.
                convertView = inflater.inflate(R.layout.item_chatlist_menu, null);
                holder = new ViewHolder();
                holder.menu = (TextView)convertView.findViewById(R.id.menuText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The Integer unboxes to int, so setText(int) resolves it as a string resource and
            // shows that resource's text.
            holder.menu.setText(contents.get(position));
            return convertView;
        }

        private class ViewHolder {
            private TextView menu;
        }
    }
}
