/*
 * Binds the list of joined chat rooms to rows that show an avatar and a nickname. Recycled row
 * views are reused through a ViewHolder kept in each view's tag. The list is held by reference, so
 * changes to it show after notifyDataSetChanged.
 */
package com.valtaza.comehere.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.bean.Chatroom;
import com.valtaza.comehere.image.ImageManager;

import java.util.List;

/**
 * 已加入的群列表
 */
public class JoinedRoomsAdapter extends BaseAdapter {

    private Context context;
    private List<Chatroom> list;

    public JoinedRoomsAdapter(Context context, List<Chatroom> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id does not follow a room when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with a null parent means the root layout params from item_room are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_room, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nick = (TextView) convertView.findViewById(R.id.nick);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so its child views are not looked up
            // again.
            holder = (ViewHolder) convertView.getTag();
        }
        Chatroom room = list.get(position);
        // Both branches set the image, so a room without an avatar shows the default icon instead
        // of whatever the recycled row last displayed.
        if (room.getAvatar() == null) {
            holder.avatar.setImageResource(R.drawable.default_room_icon);
        } else {
            ImageManager.getInstance().loadUserAvatar(room.getAvatar(), holder.avatar);
        }
        holder.nick.setText(room.getNick());
        return convertView;
    }

    /**
     * Holds the two child views, found once for each inflated row.
     */
    class ViewHolder {
        ImageView avatar;
        TextView nick;
    }
}
