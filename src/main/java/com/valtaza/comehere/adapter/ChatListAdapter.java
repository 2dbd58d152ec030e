package com.valtaza.comehere.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.ChatInfo;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.bean.chatmsg.LocationChatMsg;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.image.ImageManager;
import com.valtaza.comehere.util.EmojiUtil;

import java.util.List;

public class ChatListAdapter extends BaseAdapter {

    private List<ChatInfo> list;

    private Context context;

    /**
     * The holder lives in a field, so it only holds the last row bound; it is reassigned at the
     * start of each getView.
     */
    private ViewHolder holder;

    private DBApiImpl db;

    public ChatListAdapter(Context context, List<ChatInfo> list) {
        this.list = list;
        this.context = context;
        db = new DBApiImpl(context, App.getUid());
    }

    static class ViewHolder {
        ImageView avatar;

        TextView nick;

        TextView lastContent;

        TextView time;

        TextView newTips;

        TextView sharing;

        ImageView sign;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId carry no data, so callers must read from the list passed in.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_chat, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nick = (TextView) convertView.findViewById(R.id.nick);
            holder.lastContent = (TextView) convertView.findViewById(R.id.lastMsg);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.newTips = (TextView) convertView.findViewById(R.id.newTips);
            holder.sharing = (TextView) convertView.findViewById(R.id.sharing);
            holder.sign = (ImageView) convertView.findViewById(R.id.sign);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ChatInfo chatInfo = list.get(position);
        String avatar = chatInfo.getAvatar();
        if (avatar == null) {
            // With no avatar, ftype 0 gets the user placeholder and ftype 1 the group icon; any
            // other ftype leaves whatever image the recycled view already had.
            if (chatInfo.getFtype() == 0)
                holder.avatar.setImageResource(R.drawable.default_user_avatar);
            else if (chatInfo.getFtype() == 1)
                holder.avatar.setImageResource(R.drawable.default_room_icon);
        } else {
            ImageManager.getInstance().loadUserAvatar(avatar, holder.avatar);
        }
        holder.nick.setText(chatInfo.getNick());
        holder.time.setText(chatInfo.getTime());
        // ctype -1 shows the content as is, 0 runs it through the emoji replacer, 1 and 2 show
        // fixed labels, and 9 parses a JSON body for the location name. Other types leave the
        // recycled row's old text and colour.
        switch (chatInfo.getCtype()) {
            case ChatMsg.BodyType.NOTIFICATION:
                holder.lastContent.setText(chatInfo.getContent());
                holder.lastContent.setTextColor(context.getResources().getColor(R.color.text_gray));
                break;
            case ChatMsg.BodyType.TEXT:
                holder.lastContent.setText(EmojiUtil.replace(context, chatInfo.getContent()));
                holder.lastContent.setTextColor(context.getResources().getColor(R.color.text_gray));
                break;
            case ChatMsg.BodyType.IMAGE:
                holder.lastContent.setText("[图片]");
                holder.lastContent.setTextColor(context.getResources().getColor(R.color.Typeface_green));
                break;
            case ChatMsg.BodyType.SOUND:
                holder.lastContent.setText("[声音]");
                holder.lastContent.setTextColor(context.getResources().getColor(R.color.Typeface_green));
                break;
            case ChatMsg.BodyType.LOCATION:
                LocationChatMsg l = new LocationChatMsg();
                l.parseJsonBody(chatInfo.getContent());
                holder.lastContent.setText("[" + l.getLocation() + "]");
                holder.lastContent.setTextColor(context.getResources().getColor(R.color.Typeface_green));
                break;
        }
        int newTips = chatInfo.getNewTips();
        // The badge shows only for a positive count; zero or negative hides it with GONE so it
        // takes no space.
        if (newTips > 0) {
            holder.newTips.setVisibility(View.VISIBLE);
            holder.newTips.setText(chatInfo.getNewTips() + "");
        } else {
            holder.newTips.setVisibility(View.GONE);
        }
        /**
         * 会话id存在于共享列表中时显示共享标识
         */
        if (App.getChatIdsMap() != null && App.getChatIdsMap().containsKey(chatInfo.getCid()))
            holder.sharing.setVisibility(View.VISIBLE);
        else
            holder.sharing.setVisibility(View.INVISIBLE);

        // A user row is read from the database on every bind; if getUser returns null for a cid,
        // isCourier throws.
        User user = db.getUser(chatInfo.getCid());
        if (user.isCourier())
            holder.sign.setVisibility(View.VISIBLE);
        else
            holder.sign.setVisibility(View.INVISIBLE);

        return convertView;
    }

}
