/*
 * Shows contacts in an expandable list, with groups built by AssortPinyinList from each user's
 * nickname and children holding the nicknames. sort rebuilds those groups, orders them and their
 * children with cnSort, and rebuilds nickMap so that a child row can be traced back to its user
 * name. Clicking a child opens UserDetailActivity with the uid and nick. A long click on any
 * contact other than the current user, when the network is up, asks for confirmation, then
 * unsubscribes over XMPP, clears the chat and user from the local database, removes the user from
 * userList and refreshes. notifyDataSetChanged always re-sorts, so changes to the shared userList
 * appear only after it is called.
 */
package com.valtaza.comehere.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.UserDetailActivity;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.ExceptionHandler;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.image.ImageManager;
import com.valtaza.comehere.util.AssortPinyinList;
import com.valtaza.comehere.util.LanguageComparator_CN;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.xmpp.XmppApi;
import com.valtaza.comehere.xmpp.XmppApiImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsListAdapter extends BaseExpandableListAdapter {

    private List<User> userList;
    private Context context;
    private LayoutInflater inflater;
    /**
     * sort replaces this object each time, so callers of getAssort should fetch it again after a
     * refresh.
     */
    private AssortPinyinList assort = new AssortPinyinList();
    private LanguageComparator_CN cnSort = new LanguageComparator_CN();
    /**
     * Maps nickname to the user names of that nick, in userList order. Rebuilt by sort.
     */
    private Map<String, List<String>> nickMap;
    private DBApi db;
    private XmppApi xmpp;

    public ContactsListAdapter(Context context, List<User> userList) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.userList = userList;
        this.nickMap = new HashMap<String, List<String>>();
        // sort runs before db and xmpp are set, and it uses neither of them.
        sort();

        this.db = new DBApiImpl(context);
        this.xmpp = new XmppApiImpl();
    }

    /**
     * 自定义的组件类
     * 
     */
    private class ChildViewHolder {
        private ImageView avatar;
        private TextView nick;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child value is a nickname, not a User.
        return assort.getHashList().getValueIndex(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contacter, null);
            holder = new ChildViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.nick = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);

        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        final int groupPos = groupPosition;
        final int childPos = childPosition;
        // Child values are nicknames, so the user name comes from nickMap. Rows of one nick keep
        // their userList order, so the row's place among them picks its user name.
        final String nick = assort.getHashList().getValueIndex(groupPos, childPos);
        List<String> nicks = assort.getHashList().getValueListIndex(groupPos);
        // Example: users a1 and a2 are both nicknamed "Amy" and a group holds ["Amy", "Amy",
        // "Bob"]. For childPos 1, "Amy" appears once in the sublist before it, so
        // nickMap.get("Amy").get(1) gives a2.
        final String uname = nickMap.get(nick).get(Collections.frequency(nicks.subList(0, childPos), nick));
        User user = new User();
        user.setUname(uname);
        // The user is found with indexOf, using User.equals against a probe that carries only the
        // uname.
        String avatar = userList.get(userList.indexOf(user)).getAvatar();

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("uid", uname);
                bundle.putString("nick", nick);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The current user's own row offers no delete, but the long click is still
                // consumed by returning true.
                if (!uname.equals(App.getUid())) {
                    if (Utils.isNetOK(context)) {
                        ConfirmDialog dialog = new ConfirmDialog(context);
                        dialog.setContentText("确定要删除该好友吗？", "删除", "取消");
                        dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {

                            @Override
                            public void onDialogItemClick(Dialog dialog, int id) {
                                switch (id) {
                                case R.id.btnConfirm:
                                    try {
                                        // If unsubscribing fails, the exception handler runs and
                                        // the local deletion below still goes ahead.
                                        xmpp.unsubscribed(uname);

                                    } catch (Exception e) {
                                        ExceptionHandler.INSTANCE.handle(context, e);
                                    }
                                    db.clearChatMsg(uname);
                                    db.delUser(uname);
                                    User user = new User();
                                    user.setUname(uname);
                                    // Removal also goes through User.equals with a probe carrying
                                    // only the uname.
                                    userList.remove(user);
                                    sort();
                                    notifyDataSetChanged();
                                    break;
                                }
                            }
                        });
                        dialog.show();

                    } else {
                        UIHelper.toast(context, "没有可用网络");
                    }
                }

                return true;
            }
        });

        if (avatar == null) {
            holder.avatar.setImageResource(R.drawable.default_user_avatar);

        } else {
            holder.avatar.setTag(avatar);
            ImageManager.getInstance().loadUserAvatar((String) holder.avatar.getTag(),
                    holder.avatar);
        }
        holder.nick.setText(nick);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return assort.getHashList().getValueListIndex(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return assort.getHashList().getValueListIndex(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Each group is created by adding a nickname, so every group has at least one child.
        return assort.getHashList().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contacter_group, null);
            convertView.setClickable(true);
        }

        TextView alpha = (TextView) convertView.findViewById(R.id.name);
        // The header letter comes from the first child's nickname.
        String name = assort.getHashList().getValueIndex(groupPosition, 0);
        String c = assort.getFirstChar(name);
        alpha.setText(c);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which change whenever sort reorders the list.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public AssortPinyinList getAssort() {
        return assort;
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-sorting first ensures the rows are rebuilt from the current userList.
        sort();
        super.notifyDataSetChanged();
    }

    private void sort() {
        // A fresh AssortPinyinList drops every group from the previous sort.
        this.assort = new AssortPinyinList();
        nickMap.clear();

        for (User user : userList) {
            String nick = user.getNick();
            // Users with a null nickname are left out of both the groups and nickMap, so they are
            // never shown.
            if (nick != null) {
                // 添加联系人，分类
                assort.getHashList().add(nick);
                if (!nickMap.containsKey(nick)) {
                    nickMap.put(nick, new ArrayList<String>());
                }
                // User names are appended in userList order, which getChildView relies on to match
                // duplicate nicknames.
                nickMap.get(nick).add(user.getUname());
            }
        }

        // 对联系人按个分类的字母，从A-Z排序
        assort.getHashList().sortKeyComparator(cnSort);
        int allCount = assort.getHashList().size();
        for (int index = 0; index < allCount; index++) {
            // 获取各个首字母分类下的联系人
            List<String> nameList = assort.getHashList().getValueListIndex(index);
            // 对各个分类下的联系人从A-Z排序
            Collections.sort(nameList, cnSort);
        }

    }
}
