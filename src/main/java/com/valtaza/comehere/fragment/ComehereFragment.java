/*
 * Shows the chat list: a snapshot of db.getChatInfo() held in list and drawn by ChatListAdapter,
 * plus an empty-state label and a connection warning banner. onResume and a broadcast receiver
 * registered in onCreate both reload the list through refreshChatInfo, and the receiver also
 * toggles the banner from App's XMPP connection state. A tap opens a screen chosen by the row's
 * ftype and cid. A swipe deletes a conversation after confirmation. A long press offers pin or
 * unpin, and ending location sharing through LocationService when the chat id is in App's sharing
 * map.
 */
package com.valtaza.comehere.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.ChatActivity;
import com.valtaza.comehere.activity.RecipientMsgActivity;
import com.valtaza.comehere.adapter.ChatListAdapter;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.ChatInfo;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.dialog.ListMenuDialog;
import com.valtaza.comehere.services.LocationService;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天列表
 */
public class ComehereFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private SwipeMenuListView listView;
    private TextView emptyView;
    private View exceptionTip;

    /**
     * The adapter and every click handler share this list, and list positions index into it; this
     * class changes it only in place with clear and addAll, so the adapter keeps a valid
     * reference.
     */
    List<ChatInfo> list = new ArrayList<ChatInfo>();
    private ChatListAdapter chatListAdapter;
    private DBApi db;

    /**
     * Lives from onCreate to onDestroy rather than only while the fragment is visible, so
     * refreshes can arrive while the view is in the background.
     */
    private BroadcastReceiver unreadChatMsgReceiver;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unreadChatMsgReceiver = new UnreadChatMsgBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // Two of these actions reload chat data and three report XMPP connection changes;
        // UnreadChatMsgBroadcastReceiver tells them apart.
        filter.addAction("unreadChatMsgAction");
        filter.addAction("comehereOverAction");
        filter.addAction("xmppConnectionClosedOnError");
        filter.addAction("xmppConnectionClosed");
        filter.addAction("xmppReconnectionSuccessful");
        // Registered on the activity, so onDestroy must unregister it on the same activity.
        getActivity().registerReceiver(unreadChatMsgReceiver, filter);
        // This is the same lazily created instance BaseFragment hands out, cached here for the
        // handlers below.
        db = getDB();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_chat, container, false);
        initViews(inflater, contentView);
        return contentView;
    }

    private void initViews (LayoutInflater inflater, View contentView) {
        listView = (SwipeMenuListView) contentView.findViewById(R.id.chatListView);
        emptyView = (TextView) contentView.findViewById(R.id.empty);
        exceptionTip = contentView.findViewById(R.id.exceptionTip);
        // 绑定列表适配器
        chatListAdapter = new ChatListAdapter(getActivity(), list);
        listView.setAdapter(chatListAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Sets the label from whatever list holds now; onResume reloads the data and calls this
        // again.
        ifNoData();
        setSwipeMenu();
    }

    private void setSwipeMenu () {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create (SwipeMenu menu) {
                // 创建删除按钮
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                // Red delete button, 90 dp wide, converted to pixels for the screen density.
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(Utils.dp2px(getActivity(), 90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);
        // 添加监听器
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick (int position, SwipeMenu menu, int index) {
                // position is the row's index in list, in the same order the adapter shows it.
                final ChatInfo item = list.get(position);
                // index is the menu item's place in the swipe menu; the creator adds only the
                // delete item, so 0 is the only case.
                switch (index) {
                    case 0:
                        // 删除
                        delete(item);
                        break;
                }
            }
        });
        // 设置菜单关闭动画
        listView.setCloseInterpolator(new BounceInterpolator());
    }

    protected void delete (final ChatInfo info) {
        // The contact's nick for the confirmation text comes from the user record stored for the
        // chat id.
        final User chattingUser = db.getUser(info.getCid());
        final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setContentText("您确定要删除和 "+chattingUser.getNick() +" 的聊天记录吗？", "清空", "取消");
        confirmDialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {

            @Override
            public void onDialogItemClick (Dialog dialog, int which) {
                switch (which) {
                    case R.id.btnConfirm:
                        // Only the confirm button acts; the messages are cleared and the list is
                        // reloaded, so getChatInfo decides whether the row stays.
                        db.clearChatMsg(info.getCid());
                        refreshChatInfo();
                        break;
                }
            }
        });
        confirmDialog.show();
    }

    protected void call (ChatInfo item) {
        UIHelper.toast(getActivity(), "打打打个电话");
    }

    private void ifNoData () {
        // INVISIBLE hides the label but keeps its space in the layout, unlike GONE.
        if (list.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        ChatInfo info = list.get(position);
        String uname = info.getCid();
        // Rows with ftype -1 are routed by cid: cid "10000000001" opens RecipientMsgActivity, cid
        // "10000000000" opens ChatActivity with chatType 0, and any other cid with ftype -1 does
        // nothing.
        if (info.getFtype() == -1) {
            if (uname.equals("10000000001")) {
                Intent intent = new Intent(getActivity(), RecipientMsgActivity.class);
                startActivity(intent);
            }
            else if (uname.equals("10000000000")) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ChatActivity.class);
                intent.putExtra("chatId", info.getCid());
                intent.putExtra("chatType", 0);
                startActivity(intent);
            }
        }
        else {
            // Any other row passes its own ftype as chatType, so ChatActivity receives the same
            // type the list stores.
            Intent intent = new Intent();
            intent.setClass(getActivity(), ChatActivity.class);
            intent.putExtra("chatId", info.getCid());
            intent.putExtra("chatType", info.getFtype());
            Log.d("ComehereFragme", "跳转时发送的ChatType=" + info.getFtype());
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick (AdapterView<?> parent, View view, int position, long id) {

        final ChatInfo info = list.get(position);
        // The stored pin state decides whether the menu offers pin or unpin.
        boolean isTop = db.isChatTop(info.getCid());
        boolean isSharing = false;
        // A chat counts as sharing location only when App's chat id map exists and contains this
        // cid; a null map means nothing is shared.
        if (App.getChatIdsMap() != null && App.getChatIdsMap().containsKey(info.getCid())) {
            isSharing = true;
        }
        ListMenuDialog dialog = new ListMenuDialog(getActivity());
        dialog.setTitle(info.getNick());
        // The string resource id doubles as the menu item id, which is why the switch below
        // matches on R.string values.
        dialog.addMenuContent(isTop ? R.string.chat_not_top : R.string.chat_top);
        if (isSharing) {
            dialog.addMenuContent(R.string.share_over);
        }
        dialog.setOnMenuItemClick(new ListMenuDialog.OnMenuItemClick() {
            @Override
            public void onMenuItemClick (int which) {
                switch (which) {
                    case R.string.chat_top:
                        db.setChatTop(info.getCid(), true);
                        refreshChatInfo();
                        break;
                    case R.string.chat_not_top:
                        db.setChatTop(info.getCid(), false);
                        refreshChatInfo();
                        break;
                    case R.string.share_over:
                        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
                        dialog.setContentText("确认将结束与好友的位置共享", "确认", "取消");
                        dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {
                            @Override
                            public void onDialogItemClick (Dialog mdialog, int mwhich) {
                                switch (mwhich) {
                                    case R.id.btnConfirm:
                                        // LocationService receives startAction 1 together with
                                        // this chat's id and type in the extras.
                                        Intent intent = new Intent(getActivity(), LocationService.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("startAction", 1);
                                        bundle.putString("chatId", info.getCid());
                                        bundle.putInt("chatType", info.getFtype());
                                        intent.putExtras(bundle);
                                        getActivity().startService(intent);
                                        // startService returns before the service handles the
                                        // intent, so this reload may still show the old state.
                                        refreshChatInfo();
                                        break;
                                }
                            }
                        });
                        dialog.show();
                        break;
                }
            }
        }).show();
        // Returning true consumes the long press, so the row's click does not follow it.
        return true;
    }

    private void refreshChatInfo () {
        // The database result fully replaces the snapshot, and rows keep the order getChatInfo
        // returns.
        List<ChatInfo> chatInfoList = db.getChatInfo();
        list.clear();
        list.addAll(chatInfoList);
        // The empty label is updated before the adapter redraws, so both reflect the same data.
        ifNoData();
        chatListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume () {
        super.onResume();
        refreshChatInfo();
        refreshTip();
    }

    private void refreshTip () {
        // The banner is hidden only while App reports the XMPP connection as open.
        if (App.getInstance().isXmppConnected()) {
            exceptionTip.setVisibility(View.GONE);
        }
        else {
            exceptionTip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        if (unreadChatMsgReceiver != null) {
            getActivity().unregisterReceiver(unreadChatMsgReceiver);
        }
    }

    class UnreadChatMsgBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // The two data actions reload the list, and the three connection actions only update
            // the banner; the filter delivers nothing else.
            if (action.equals("unreadChatMsgAction")) {
                refreshChatInfo();
            }
            else if (action.equals("comehereOverAction")) {
                refreshChatInfo();
            }
            else if (action.equals("xmppConnectionClosedOnError") || action.equals("xmppConnectionClosed") || action.equals("xmppReconnectionSuccessful")) {
                refreshTip();
            }
        }
    }
}
