/*
 * Shows nearby users as rows with an avatar, nick, gender icon, bucketed distance label and
 * optional signature. getView is the only binding path: it reuses inflated rows through ViewHolder
 * tags and hands avatar loading to ImageManager. getItem and getItemId return the fixed values
 * null and 0, so callers map a position to a NearFriend through their own list.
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
import com.valtaza.comehere.bean.NearFriend;
import com.valtaza.comehere.image.ImageManager;

import java.util.List;

public class NearFriendListAdapter extends BaseAdapter {

    private Context context;
    private List<NearFriend> listData;
    private LayoutInflater inflater;

    public NearFriendListAdapter(Context context, List<NearFriend> listData) {
        this.context = context;
        this.listData = listData;
        inflater = LayoutInflater.from(context);
    }

    static class ViewHolder {
        ImageView avatar;
        TextView nick;
        TextView distance;
        TextView motto;
        ImageView sex;
    }

    /**
     * Reassigned by every getView call; it only holds the row currently being bound.
     */
    private ViewHolder holder;

    public int getCount() {
        return listData.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View converView, ViewGroup parent) {
        // A null convertView means a fresh row: inflate it and cache its five views in the tag. A
        // recycled row reuses that tag.
        if (converView == null) {
            holder = new ViewHolder();
            converView = inflater.inflate(R.layout.item_near_friends, null);
            holder.avatar = (ImageView)converView.findViewById(R.id.nearFriendAvatar);
            holder.nick = (TextView)converView.findViewById(R.id.nearFriendName);
            holder.distance = (TextView)converView.findViewById(R.id.nearFriendDistance);
            holder.motto = (TextView)converView.findViewById(R.id.nearFriendMotto);
            holder.sex = (ImageView)converView.findViewById(R.id.nearFriendSex);
            converView.setTag(holder);
        } else {
            holder = (ViewHolder)converView.getTag();
        }
        NearFriend friend = listData.get(position);
        holder.nick.setText(friend.getNick());
        // Sex 0 selects the female icon; every other value, including unexpected codes, gets the
        // male icon.
        if (friend.getSex() == 0) {// 女
            holder.sex.setImageResource(R.drawable.set_gender_female_icon);
        } else {
            holder.sex.setImageResource(R.drawable.set_gender_male_icon);
        }
        // Distance is checked against rising thresholds, and the first one it does not exceed
        // picks the label. The test is <=, so exactly 100 reads as within 100 m while 101 falls to
        // the 200 m label. Steps are 100 m up to 1000, then 2, 3 and 5 km. For example, 4200
        // passes 3000 and gets the 5 km label, and anything over 5000 shows the beyond-5-km text.
        if (friend.getDistance() <= 100) {
            holder.distance.setText("100米以内");
        } else if (friend.getDistance() <= 200) {
            holder.distance.setText("200米以内");
        } else if (friend.getDistance() <= 300) {
            holder.distance.setText("300米以内");
        } else if (friend.getDistance() <= 400) {
            holder.distance.setText("400米以内");
        } else if (friend.getDistance() <= 500) {
            holder.distance.setText("500米以内");
        } else if (friend.getDistance() <= 600) {
            holder.distance.setText("600米以内");
        } else if (friend.getDistance() <= 700) {
            holder.distance.setText("700米以内");
        } else if (friend.getDistance() <= 800) {
            holder.distance.setText("800米以内");
        } else if (friend.getDistance() <= 900) {
            holder.distance.setText("900米以内");
        } else if (friend.getDistance() <= 1000) {
            holder.distance.setText("1000米以内");
        } else if (friend.getDistance() <= 2000) {
            holder.distance.setText("2公里以内");
        } else if (friend.getDistance() <= 3000) {
            holder.distance.setText("3公里以内");
        } else if (friend.getDistance() <= 5000) {
            holder.distance.setText("5公里以内");
        } else {
            holder.distance.setText("5公里以外");
        }
        String mottoString = friend.getSignature();
        // A null or empty signature hides the motto with INVISIBLE, which keeps its layout space.
        // The other branch must set VISIBLE again because a recycled row may have been hidden.
        if (mottoString == null || mottoString.equals("")) {
            holder.motto.setVisibility(View.INVISIBLE);
        } else {
            holder.motto.setVisibility(View.VISIBLE);
            holder.motto.setText(friend.getSignature());
        }
        String avatar = friend.getAvatar();
        // A null avatar gets the default drawable. Otherwise the value is stored as the view's tag
        // and passed to ImageManager with the view.
        if (avatar == null) {
            holder.avatar.setImageResource(R.drawable.default_user_avatar);
        } else {
            holder.avatar.setTag(avatar);
            ImageManager.getInstance().loadUserAvatar(
                    (String)holder.avatar.getTag(), holder.avatar);
        }
        return converView;
    }

}
