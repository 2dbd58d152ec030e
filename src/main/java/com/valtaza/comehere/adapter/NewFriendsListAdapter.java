/*
 * Lists friend requests: each row shows a name, avatar and message plus either a status label or
 * an action button, chosen by the NewFriend status code. The button's listener moves the status
 * forward through XmppApiImpl calls, persists it through db and then calls notifyDataSetChanged so
 * getView redraws from the changed NewFriend object. The status codes used are 0 add, 1 awaiting
 * verification, 2 added and 3 agree.
 */
package com.valtaza.comehere.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.ExceptionHandler;
import com.valtaza.comehere.bean.NewFriend;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.image.ImageManager;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.xmpp.XmppApi;
import com.valtaza.comehere.xmpp.XmppApiImpl;

import java.util.List;

public class NewFriendsListAdapter extends BaseAdapter {

    private Context context;
    private List<NewFriend> list;
    private LayoutInflater inflater;
    private DBApi db;

    /**
     * Reassigned by every getView call; it only holds the row currently being bound.
     */
    private ViewHolder holder;

    static class ViewHolder {
        TextView nick;
        ImageView avatar;
        TextView msg;
        TextView status;
        Button add;
    }

    public NewFriendsListAdapter(Context context, List<NewFriend> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
        db = new DBApiImpl(context, App.getUid());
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
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_new_friends, null);
            holder.nick = (TextView)convertView.findViewById(R.id.nick);
            holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
            holder.msg = (TextView)convertView.findViewById(R.id.msg);
            holder.status = (TextView)convertView.findViewById(R.id.status);
            holder.add = (Button)convertView.findViewById(R.id.add);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final NewFriend friend = list.get(position);
        holder.nick.setText(friend.getName());
        ImageManager.getInstance().loadUserAvatar(friend.getAvatar(), holder.avatar);
        holder.msg.setText(friend.getMsg());
        // Codes 0 and 3 show the button, labelled add or agree, and hide the status. Codes 1 and 2
        // show the status text and hide the button. Other codes match no case and change neither
        // view.
        switch (friend.getStatus()) {
            case 0:// 添加
                holder.status.setVisibility(View.INVISIBLE);
                holder.add.setVisibility(View.VISIBLE);
                holder.add.setText("添加");
                break;
            case 1:// 等待验证
                holder.status.setVisibility(View.VISIBLE);
                holder.add.setVisibility(View.INVISIBLE);
                holder.status.setText("等待验证");
                break;
            case 2:// 已添加
                holder.status.setVisibility(View.VISIBLE);
                holder.add.setVisibility(View.INVISIBLE);
                holder.status.setText("已添加");
                break;
            case 3:// 同意
                holder.status.setVisibility(View.INVISIBLE);
                holder.add.setVisibility(View.VISIBLE);
                holder.add.setText("同意");
                break;
        }
        // The listener reads friend.getStatus() when clicked, not when bound, so it acts on
        // whatever status the object holds at that moment.
        holder.add.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!Utils.isNetOK(context)) {
                    UIHelper.toast(context, "没有可用网络");
                } else {
                    try {
                        XmppApi xmpp = new XmppApiImpl();
                        // Status 0 sends subscribe and, on success, moves to 1 and stores the
                        // friend with addNewFriend. Status 3 first accepts with subscribed and
                        // then subscribes back. Only when both return true does the record become
                        // 2 with a mutual-friends message, saved through modifyNewFriend. If the
                        // accept succeeds but the subscribe fails, the status stays 3. Other
                        // statuses do nothing.
                        switch (friend.getStatus()) {
                            case 0:
                                if (xmpp.subscribe(friend.getUid())) {//发送好友验证申请
                                    friend.setStatus(1);
                                    db.addNewFriend(friend);
                                }
                                break;
                            case 3://同意
                                if (xmpp.subscribed(friend.getUid())) {//同意申请
                                    if (xmpp.subscribe(friend.getUid())) {//互为好友
                                        friend.setStatus(2);
                                        friend.setMsg("双方已互为好友");
                                        db.modifyNewFriend(friend);
                                    }
                                }
                                break;
                        }
                    } catch (Exception e) {
                        ExceptionHandler.INSTANCE.handle(context, e);
                    }
                    // Runs after a failed call or a handled exception too. It redraws every row
                    // from the NewFriend objects, which is what swaps the button for the status
                    // label once a status has changed in place.
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }

}
