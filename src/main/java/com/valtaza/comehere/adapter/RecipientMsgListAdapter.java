/*
 * Lists received location messages, showing for each an avatar, name, humanized time, phone and
 * location. Unread entries are drawn in bold black and read ones in gray. getView binds every row
 * from its LocationChatMsg, reusing inflated rows through ViewHolder tags, and getItem and
 * getItemId return the fixed values null and 0.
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
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.chatmsg.LocationChatMsg;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.image.ImageManager;
import com.valtaza.comehere.util.TimeUtils;

import java.util.List;

public class RecipientMsgListAdapter extends BaseAdapter {

    private Context context;
    private List<LocationChatMsg> list; // 消息提醒列表
    private LayoutInflater inflater;
    private DBApi db;

    public RecipientMsgListAdapter(Context context, List<LocationChatMsg> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        db = new DBApiImpl(context, App.getUid());
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated and its five views are cached in the tag; a recycled row reuses
        // that tag.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_recipient_msg, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView)convertView.findViewById(R.id.time);
            holder.phone = (TextView)convertView.findViewById(R.id.phone);
            holder.address = (TextView)convertView.findViewById(R.id.address);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        LocationChatMsg msg = list.get(position);
        String avatar = msg.getAvatar();
        // The avatar value becomes the view's tag before ImageManager is called with it.
        if (avatar == null) {//默认头像
            holder.avatar.setImageResource(R.drawable.default_recipient_avatar);
        }else{
            holder.avatar.setTag(avatar);
            ImageManager.getInstance().loadUserAvatar((String)holder.avatar.getTag(), holder.avatar);
        }
        
        holder.name.setText(msg.getName());
        holder.time.setText(TimeUtils.humanizedTime(msg.getTime()));
        holder.phone.setText(msg.getPhone());
        holder.address.setText(msg.getLocation());
        
        // Bold and color both follow isRead, and both branches are set on every bind, because a
        // recycled row may carry the other state. Bold is faked on the TextView's Paint rather
        // than set through a typeface.
        holder.name.getPaint().setFakeBoldText(!msg.isRead());//设置加粗
        if(msg.isRead()){
            holder.name.setTextColor(context.getResources().getColor(R.color.text_gray));
        }else{
            holder.name.setTextColor(context.getResources().getColor(R.color.Typeface_black));//黑字体
        }
        holder.phone.getPaint().setFakeBoldText(!msg.isRead());//设置加粗
        if(msg.isRead()){
            holder.phone.setTextColor(context.getResources().getColor(R.color.text_gray));
        }else{
            holder.phone.setTextColor(context.getResources().getColor(R.color.Typeface_black));
        }
        // The address only changes color, never weight. The time view keeps its layout style
        // whether read or not.
        holder.address.setTextColor(msg.isRead()
                    ? context.getResources().getColor(R.color.text_gray)
                    : context.getResources().getColor(R.color.Typeface_black));
        return convertView;
    }

    /**
     * Reassigned by every getView call; it only holds the row currently being bound.
     */
    private ViewHolder holder;

    static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView time;
        TextView phone;
        TextView address;
    }

}
