package com.valtaza.comehere.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.image.ImageManager;
import com.valtaza.comehere.util.AssortPinyinList;
import com.valtaza.comehere.util.LanguageComparator_CN;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建聊天群时显示选择的好友列表的adapter
 *
 */
public class AddToMultiChatListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;

    private Context context;

    // 好友列表

    private List<User> userList;

    // 排序后的好友列表
    private AssortPinyinList assort = new AssortPinyinList();

    private LanguageComparator_CN cnSort = new LanguageComparator_CN();

    // 昵称与用户名的对应关系（同一昵称的用户名按 userList 的顺序）
    private Map<String, List<String>> uidMap;

    private HashMap<String, Boolean> checkedMap;

    private DBApi db;

    public AddToMultiChatListAdapter(Context context, List<User> userList,
                                     HashMap<String, Boolean> checkedMap) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.userList = userList;
        this.checkedMap = checkedMap;
        uidMap = new HashMap<String, List<String>>();

        sort();

        db = new DBApiImpl(context);

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return assort.getHashList().getValueIndex(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_multi_chat_friend, null);
            holder = new ChildViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.nick = (CheckedTextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // The cell text is a nickname, so the uid comes from uidMap; rows of one nick keep their
        // userList order, so the row's place among them picks its uid.
        String nick = assort.getHashList().getValueIndex(groupPosition, childPosition);
        List<String> nicks = assort.getHashList().getValueListIndex(groupPosition);
        final String uid = uidMap.get(nick).get(Collections.frequency(nicks.subList(0, childPosition), nick));
        User user = new User();
        user.setUname(uid);
        // Lookup relies on User.equals matching by uname; if no user matches, indexOf returns -1
        // and get throws.
        user = userList.get(userList.indexOf(user));
        if (user.getAvatar() == null) {
            holder.image.setBackgroundResource(R.drawable.default_user_avatar);
        } else {
            // The avatar path is stored as the view's tag before loading, so a recycled view
            // carries the path of the row it now shows.
            holder.image.setTag(user.getAvatar());
            ImageManager.getInstance().loadUserAvatar((String) holder.image.getTag(), holder.image);
        }

        holder.nick.setText(nick);
        holder.nick.setChecked(checkedMap.get(uid) != null && checkedMap.get(uid));
        final CheckedTextView checkedTv = holder.nick;
        // A new listener is set on every bind, replacing the one left on a recycled view, so taps
        // always toggle the row currently shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkedTv.isChecked()) {
                    checkedTv.setChecked(true);
                } else {
                    checkedTv.setChecked(false);
                }
                // The shared checkedMap is keyed by uid and records unchecks as false rather than
                // removing the entry.
                checkedMap.put(uid, checkedTv.isChecked());
            }
        });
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
        return assort.getHashList().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contacter_group, null);
            convertView.setClickable(true);
        }
        TextView name = (TextView) convertView.findViewById(R.id.name);
        // The header letter is taken from the group's first child, so every group must hold at
        // least one nick.
        name.setText(assort.getFirstChar(assort.getHashList().getValueIndex(groupPosition, 0)));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public AssortPinyinList getAssort() {
        return assort;
    }

    /**
     * Rebuilds the grouping before refreshing, so the list redraws from the current userList.
     */
    @Override
    public void notifyDataSetChanged() {
        sort();
        super.notifyDataSetChanged();
    }

    /**
     * 排序
     */
    private void sort() {
        // A fresh AssortPinyinList is built on every sort; anyone holding the object from
        // getAssort() keeps the old one. uidMap is rebuilt with it.
        assort = new AssortPinyinList();
        uidMap.clear();
        for (User user : userList) {
            String nick = user.getNick();
            assort.getHashList().add(nick);
            if (!uidMap.containsKey(nick)) {
                uidMap.put(nick, new ArrayList<String>());
            }
            uidMap.get(nick).add(user.getUname());
        }
        // Groups are ordered first, then the nicks inside each group, both with the Chinese
        // comparator.
        assort.getHashList().sortKeyComparator(cnSort);
        int size = assort.getHashList().size();
        for (int i = 0; i < size; i++) {
            Collections.sort(assort.getHashList().getValueListIndex(i), cnSort); // 将每组里面的元素进行排序
        }
    }

    private class ChildViewHolder {
        private ImageView image;

        private CheckedTextView nick;
    }
}
