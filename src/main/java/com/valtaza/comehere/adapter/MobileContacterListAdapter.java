/*
 * Lists phone contacts as rows, each with a name and an action button whose label and effect
 * depend on the contact's isCher and isFriend flags. getView binds a row and attaches a click
 * listener. For isCher contacts the listener sends a subscription through XmppApiImpl and records
 * the contact through db as a new friend awaiting verification; for the rest it opens an SMS
 * composer with an invitation text. The db helper is built once in the constructor for the App uid
 * and is shared by every row's listener.
 */
package com.valtaza.comehere.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.ExceptionHandler;
import com.valtaza.comehere.bean.MobileContacter;
import com.valtaza.comehere.bean.NewFriend;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.xmpp.XmppApi;
import com.valtaza.comehere.xmpp.XmppApiImpl;

import java.util.List;

public class MobileContacterListAdapter extends BaseAdapter {

    private Context context;
    private List<MobileContacter> list;
    private LayoutInflater inflater;
    private DBApi db;
    /**
     * Reassigned on every getView call, so it only describes the row being bound during that call.
     */
    private ViewHolder holder;

    static class ViewHolder {
        TextView nick;
        Button add;
        TextView hasAdd;
    }

    /**
     * Keeps the caller's list by reference; getCount reads its size live, so changes to that list
     * show after the adapter is notified.
     */
    public MobileContacterListAdapter(Context context, List<MobileContacter> list) {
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

    public View getView(int position, View converView, ViewGroup parent) {
        // A null convertView means there is no recycled row: inflate one, look up its three views
        // once and keep them as the tag. Otherwise the tag is reused and findViewById is skipped.
        if (converView == null) {
            holder = new ViewHolder();
            converView = inflater.inflate(R.layout.item_mobile_contacter, null);
            holder.nick = (TextView)converView.findViewById(R.id.nick);
            holder.add = (Button)converView.findViewById(R.id.add);
            holder.hasAdd = (TextView)converView.findViewById(R.id.has_add);
            converView.setTag(holder);
        } else {
            holder = (ViewHolder)converView.getTag();
        }

        final MobileContacter contacter = list.get(position);
        holder.nick.setText(contacter.getName());
        // Three cases: isCher and isFriend shows the already-added label and hides the button;
        // isCher without isFriend shows the button labelled add; anything else shows it labelled
        // invite. Each branch sets both visibilities, because a recycled row may still carry the
        // previous row's state.
        if (contacter.isCher() && contacter.isFriend()) {
            holder.hasAdd.setVisibility(View.VISIBLE);
            holder.add.setVisibility(View.INVISIBLE);
        } else if (contacter.isCher() && !contacter.isFriend()) {
            holder.add.setText("添加");
            holder.add.setVisibility(View.VISIBLE);
            holder.hasAdd.setVisibility(View.INVISIBLE);
        } else {
            holder.add.setText("邀请");
            holder.add.setVisibility(View.VISIBLE);
            holder.hasAdd.setVisibility(View.INVISIBLE);
        }
        // A new listener is set on each bind and captures the final contacter, so a recycled
        // button acts on the contact it now shows.
        holder.add.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Without a network only a toast appears and nothing is sent.
                if (!Utils.isNetOK(context)) {
                    UIHelper.toast(context, "没有可用网络");
                } else {
                    XmppApi helper = new XmppApiImpl();
                    if (contacter.isCher()) {
                        try {
                            NewFriend friend = new NewFriend();
                            // The record is written only when subscribe returns true. The phone
                            // number serves as the friend's uid, and status 1 matches the
                            // awaiting-verification state used by the new-friends list. Exceptions
                            // from sending or writing go to ExceptionHandler instead of escaping
                            // the click.
                            if (helper.subscribe(contacter.getPhone())) {// 发送好友邀请
                                friend.setUid(contacter.getPhone());
                                friend.setName(contacter.getName());
                                friend.setStatus(1);// 等待验证
                                friend.setAvatar(contacter.getAvatar());
                                db.addNewFriend(friend);
                                UIHelper.toast(context, "已发送好友邀请");
                            }
                        } catch (Exception e) {
                            ExceptionHandler.INSTANCE.handle(context, e);
                        }
                    } else {
                        // Non-isCher contacts get an SMS composer through ACTION_SENDTO with an
                        // smsto: URI for their phone, prefilled through the sms_body extra with an
                        // invitation that ends in a download path built from
                        // RestImpl.SERVER_ADRESS.
                        Uri uri = Uri.parse("smsto:" + contacter.getPhone());
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                        it.putExtra(
                                "sms_body",
                                "我发现了一个很好用的聊天软件(嘿儿)，你也下载一个吧，这样我就可以很方便的去你那了。" + RestImpl.SERVER_ADRESS + "upload_serve/update/comehere.apk");
                        context.startActivity(it);
                    }
                }
            }
        });
        return converView;
    }

}
