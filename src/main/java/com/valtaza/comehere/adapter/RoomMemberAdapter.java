/*
 * Feeds a chatroom member grid with one cell per member plus two trailing control cells, an add
 * button and a remove button. View types keep recycled cells matched to their kind. getView binds
 * members with nick, avatar and delete badge, and shows or hides the control cells based on
 * isOwner and deleteModel. Every avatar click is passed to OnItemClickListener with the cell
 * position, so the caller tells members from controls by comparing position with the list size.
 * setDeleteModel only changes the field, so the caller must refresh the adapter for the grid to
 * redraw.
 */
package com.valtaza.comehere.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.bean.ChatroomMember;
import com.valtaza.comehere.image.ImageManager;

import java.util.List;

public class RoomMemberAdapter extends BaseAdapter {

    private Context context;
    private List<ChatroomMember> list;
    private OnItemClickListener listener;
    /**
     * Fixed at construction; it decides whether the remove cell can appear.
     */
    private boolean isOwner;
    /**
     * Starts false; while true, member badges show and both control cells are hidden.
     */
    private boolean deleteModel;

    public static final int DATA = 0;// 引用成员
    public static final int ADD = 1;// 添加按钮
    public static final int DELETE = 2;// 移除按钮
    // ViewType的个数，在该Adapter中不断增加ViewType，必须同步VIEW_TYPE_COUNT
    private static final int VIEW_TYPE_COUNT = 3;

    class ViewHolder {
        ImageView avatar;
        TextView nick;
        ImageView deleteIcon;
    }

    public RoomMemberAdapter(Context context,
            List<ChatroomMember> list, boolean isOwner,OnItemClickListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
        this.isOwner = isOwner;
    }
    //是否是编辑group状态
    public boolean isDeleteModel() {
        return deleteModel;
    }

    public void setDeleteModel(boolean deleteModel) {
        this.deleteModel = deleteModel;
    }

    public int getCount() {
        // Two extra cells follow the members. With 3 members the count is 5: positions 0 to 2 are
        // members, 3 is add and 4 is remove. An empty list still yields the two control cells.
        return list.size()+2;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // ViewType的个数，在该Adapter中不断增加ViewType，必须同步VIEW_TYPE_COUNT
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the position relative to the list size. With 3 members, 3 gives ADD,
        // 4 gives DELETE and 0 to 2 give DATA. The returned values must stay in 0 to
        // VIEW_TYPE_COUNT-1, since the framework uses them to pick recycling pools.
        if (position == list.size()) {
            return ADD;// 添加按钮
        } else if (position == list.size() + 1) {
            return DELETE;// 移除按钮
        } else {
            return DATA;// 引用成员
        }
    }
    

    public interface OnItemClickListener {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemClick(View item, int position);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        Log.d("gridview", "positon = " + position + "   viewType = " + viewType + "    convertView = " + convertView);
        ViewHolder viewHolder;
        // The framework only passes back a convertView of the same type, so the per-type setup
        // done here stays valid on reuse. Control cells leave nick and deleteIcon null, and the
        // DATA branch below is never reached for them.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_member, null);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView)convertView.findViewById(R.id.groupChatAvatar);
            switch (viewType) {
                case DATA:
                    viewHolder.nick = (TextView)convertView.findViewById(R.id.groupChatNick);
                    viewHolder.deleteIcon = (ImageView)convertView.findViewById(R.id.deleteIcon);
                    break;
                case ADD:
                    viewHolder.avatar.setBackgroundResource(R.drawable.groupchat_add);
                    break;
                case DELETE:
                    viewHolder.avatar.setBackgroundResource(R.drawable.groupchat_reduction);
                    break;
            }
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Rebound on every bind so the listener reports the cell's current position.
        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                listener.onItemClick(v, position);
            }
        });
        switch (viewType) {
            case DATA://成员
                ChatroomMember member = list.get(position);
                viewHolder.nick.setText(member.getNick());
                String avatar = member.getAvatar();
                // With no avatar the default is set as a background, and the foreground is cleared
                // so an image loaded earlier into this recycled view does not cover it.
                if (avatar == null) {
                    viewHolder.avatar.setBackgroundResource(R.drawable.default_user_avatar);
                    viewHolder.avatar.setImageDrawable(null);
                } else {
                    viewHolder.avatar.setTag(avatar);
                    ImageManager.getInstance().loadUserAvatar((String)viewHolder.avatar.getTag(), viewHolder.avatar);
                }
                // The delete badge shows only in deleteModel and never at position 0.
                if (!deleteModel || position == 0) {//第一个是群主
                    viewHolder.deleteIcon.setVisibility(View.GONE);
                }else{
                    viewHolder.deleteIcon.setVisibility(View.VISIBLE);
                }
                break;
            case ADD://添加按钮
                // Uses GONE, so in delete mode the add cell takes no space.
                if (deleteModel) {
                    viewHolder.avatar.setVisibility(View.GONE);
                }else{
                    viewHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;
            case DELETE://删除按钮只有群主才拥有，编辑模式下应该隐藏
                // Shown only when isOwner and not in deleteModel. In delete mode both control
                // cells are therefore gone and only members with badges remain.
                if (isOwner && !deleteModel ) {
                    viewHolder.avatar.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.avatar.setVisibility(View.GONE);
                }
                break;
        }
        return convertView;
    }

}
