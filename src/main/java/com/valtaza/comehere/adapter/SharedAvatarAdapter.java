/*
 * Adapts a list of avatar bitmaps owned by the caller to item_shared_avatar rows; because the list
 * is held by reference, count and images reflect its contents at the time of each bind.
 */
package com.valtaza.comehere.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valtaza.comehere.R;

import java.util.List;

/**
 * 地图上方正在共享位置的人的头像列表。列表由地图界面持有并修改，改后调用notifyDataSetChanged。
 */
public class SharedAvatarAdapter extends BaseAdapter {

    private List<Bitmap> avatars;
    private LayoutInflater inflater;

    public SharedAvatarAdapter(Context context, List<Bitmap> avatars) {
        this.avatars = avatars;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return avatars.size();
    }

    @Override
    public Object getItem(int position) {
        return avatars.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating against parent with attachToRoot false keeps the row's XML layout params
            // without adding the row to the parent here.
            convertView = inflater.inflate(R.layout.item_shared_avatar, parent, false);
        }
        // There is no ViewHolder, so the image view is looked up on every bind, recycled or not.
        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
        avatar.setImageBitmap(avatars.get(position));
        return convertView;
    }
}
