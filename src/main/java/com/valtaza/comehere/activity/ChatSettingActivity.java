/*
 * Shows and edits the settings of one chat, picked by the "chatId" extra, for either a group or a
 * one-to-one chat as set by the "chatType" extra. onCreate first works out whether the current
 * user owns the room, then builds the views. Group chats get nickname rows, an exit button and a
 * member grid backed by memberList. Other chats get the partner's avatar and nickname. The pin and
 * new-message toggles save at once, and group data is reloaded in each onResume, so values changed
 * by the screens started from here show on return. Removing a member goes through ServiceTask:
 * doInBackground makes the XMPP call and onPostExecute updates the database, memberList and the
 * grid.
 */
package com.valtaza.comehere.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.adapter.RoomMemberAdapter;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.Chatroom;
import com.valtaza.comehere.bean.ChatroomMember;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.image.ImageManager;
import com.valtaza.comehere.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own clicks, toggles, grid touches, member taps, the clear-chat
 * dialog and the member-removal task, so each callback switches on a view id, button id or task
 * result.
 */
public class ChatSettingActivity extends BaseActivity implements View.OnClickListener, BaseDialog.OnDialogItemClick,
        CompoundButton.OnCheckedChangeListener, View.OnTouchListener, RoomMemberAdapter.OnItemClickListener,
        ServiceTaskCallback {

    private Button backBtn;
    RelativeLayout setTopPref, newMsgPref, chatBgPref, findChatPref, clearChatPref;
    CheckBox setTopBtn, newMsgBtn, showNick;
    private RoomMemberAdapter memberAdapter;
    private ImageView selfAvatar,createChatRoomBtn;
    private TextView titleText, myNick, groupNick, selfNick;
    private Button exitBtn;
    PreferenceUtils pref;
    private View groupLabel, groupNickView, myNickView, showNickView, groupMemberLayoutview, chatsettingSelfView;
    /**
     * True only when the room's owner name equals the current uid; it stays false for one-to-one
     * chats and when the room is not in the database.
     */
    private boolean mIsOwner;
    private int chatType;
    private GridView groupMemberView;
    /**
     * For a group this is the room name passed on to other screens; otherwise it is looked up as
     * the partner's user id.
     */
    private String cid;
    private DBApi db;
    /**
     * The same list object is handed to memberAdapter, so it is changed in place and each change
     * must be followed by notifyDataSetChanged.
     */
    private List<ChatroomMember> memberList = new ArrayList<ChatroomMember>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setting);
        pref = getPref();
        db = getDB();
        Bundle bundle = getIntent().getExtras();
        cid = bundle.getString("chatId");
        chatType = bundle.getInt("chatType");
        Chatroom room = db.getRoomById(cid);
        if (room != null) {
            mIsOwner = App.getUid().equals(room.getUname());
        }
        // initViews must run after mIsOwner is set, since showRoomViews reads it for the group
        // name row and the adapter; initValues needs setTopBtn and newMsgBtn, which initViews
        // creates.
        initViews();
        initValues();
    }

    private void initViews() {
        setTopPref = (RelativeLayout) findViewById(R.id.pref_set_top);
        newMsgPref = (RelativeLayout) findViewById(R.id.pref_new_msg);
        chatBgPref = (RelativeLayout) findViewById(R.id.pref_chat_bg);
        findChatPref = (RelativeLayout) findViewById(R.id.pref_find_chat);
        clearChatPref = (RelativeLayout) findViewById(R.id.pref_clear_chat);
        setTopBtn = (CheckBox) findViewById(R.id.setTop);
        newMsgBtn = (CheckBox) findViewById(R.id.newMsg);
        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText("聊天信息设置");
        backBtn = (Button) findViewById(R.id.backBtn);
        // 群成员布局
        groupMemberLayoutview = findViewById(R.id.groupMemberLayoutView);
        // 聊天信息设置布局
        chatsettingSelfView = findViewById(R.id.chatsettingSelfView);

        backBtn.setOnClickListener(this);
        chatBgPref.setOnClickListener(this);
        findChatPref.setOnClickListener(this);
        clearChatPref.setOnClickListener(this);
        setTopBtn.setOnCheckedChangeListener(this);
        newMsgBtn.setOnCheckedChangeListener(this);

        // 群
        if (chatType == ChatMsg.ChatType.GROUPCHAT) {
            // Group branch: the room rows and member grid are shown and the single-partner block
            // is hidden; member data is filled later, in onResume.
            showRoomViews();
            chatsettingSelfView.setVisibility(View.GONE);
            groupMemberLayoutview.setVisibility(View.VISIBLE);
        } else {
            // One-to-one branch: these views and createChatRoomBtn are looked up only here, so
            // they stay null for group chats.
            selfAvatar = (ImageView) findViewById(R.id.selfAvatar);
            selfNick = (TextView) findViewById(R.id.selfNick);
            createChatRoomBtn = (ImageView) findViewById(R.id.createChatRoomBtn);
            createChatRoomBtn.setOnClickListener(this);
            // 聊天对象信息
            final User chattingUser = db.getUser(cid);
            ImageManager.getInstance().loadUserAvatar(chattingUser.getAvatar(), selfAvatar);
            selfNick.setText(chattingUser.getNick());
            chatsettingSelfView.setVisibility(View.VISIBLE);
            groupMemberLayoutview.setVisibility(View.GONE);

        }

    }

    /**
     * Makes the group-only rows visible and wires them; non-owners get a disabled group name row
     * with no click listener, so only the owner can open SetRoomNickActivity.
     */
    private void showRoomViews() {
        groupLabel = findViewById(R.id.groupLabel);
        groupNickView = findViewById(R.id.groupNickView);
        myNickView = findViewById(R.id.myNickView);
        showNickView = findViewById(R.id.showNickView);
        showNick = (CheckBox) findViewById(R.id.showNick);
        exitBtn = (Button) findViewById(R.id.exit);

        groupNick = (TextView) findViewById(R.id.groupNick);
        myNick = (TextView) findViewById(R.id.myNick);

        groupNickView.setVisibility(View.VISIBLE);
        myNickView.setVisibility(View.VISIBLE);
        showNickView.setVisibility(View.VISIBLE);
        groupLabel.setVisibility(View.VISIBLE);
        exitBtn.setVisibility(View.VISIBLE);
        if (mIsOwner) {
            groupNickView.setOnClickListener(this);
        } else {
            groupNickView.setEnabled(false);
        }
        showNick.setOnCheckedChangeListener(this);
        myNickView.setOnClickListener(this);
        exitBtn.setOnClickListener(this);

        // 群成员列表
        groupMemberView = (GridView) findViewById(R.id.groupMember);
        // onTouch returns false, so the grid still gets every touch for its own handling.
        groupMemberView.setOnTouchListener(this);
        memberAdapter = new RoomMemberAdapter(this, memberList, mIsOwner, this);
        groupMemberView.setAdapter(memberAdapter);
    }

    /**
     * The room and the current user's member row must both be in the database here, since their
     * getters are called with no null check.
     */
    private void initRoomValues() {
        Chatroom room = db.getRoomById(cid);
        groupNick.setText(room.getNick());
        String myNickValue = db.getRoomMember(cid, App.getUid()).getNick();
        myNick.setText(myNickValue);
        List<ChatroomMember> mList = room.getMembers();
        // Cleared and refilled rather than reassigned, because the adapter holds this same list
        // object.
        memberList.clear();
        memberList.addAll(mList);
        memberAdapter.notifyDataSetChanged();
    }

    /**
     * The change listeners are already attached, so when a stored value is true setChecked fires
     * onCheckedChanged, which writes the same value back.
     */
    private void initValues() {
        setTopBtn.setChecked(db.isChatTop(cid));
        newMsgBtn.setChecked(pref.getNewMsgEnable(cid));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only group chats reload here; this also runs on first show, right after onCreate.
        if (chatType == ChatMsg.ChatType.GROUPCHAT) {
            initRoomValues();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.groupNickView: {
                Intent intent = new Intent(ChatSettingActivity.this, SetRoomNickActivity.class);
                // The nickname screens receive cid under the "roomName" key.
                intent.putExtra("roomName", cid);
                startActivity(intent);
            }
            break;
            case R.id.myNickView: {
                Intent intent = new Intent(ChatSettingActivity.this, SetMemberNickActivity.class);
                intent.putExtra("roomName", cid);
                startActivity(intent);
            }
            break;
            case R.id.pref_chat_bg:
                setChatBg();
                break;
            case R.id.pref_find_chat:
                findChat();
                break;
            case R.id.pref_clear_chat:
                clearChat();
                break;
            case R.id.exit: {
                ConfirmDialog exitDialog = new ConfirmDialog(this);
                exitDialog.setContentText("你确定要退出本群吗", "确定", "取消");
                exitDialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {
                    @Override
                    public void onDialogItemClick(Dialog dialog, int which) {
                        switch (which) {
                            case R.id.btnConfirm:
                                // exitBtn is disabled while leaving, and the finally re-enables it
                                // whether or not leaveRoom or delRoom throws.
                                try {
                                    exitBtn.setEnabled(false);
                                    // The room is left on the server before its local row is
                                    // deleted; if leaveRoom throws, delRoom is skipped.
                                    getXmpp().leaveRoom(cid);
                                    db.delRoom(cid);
                                } catch (Exception e) {
                                    handleException(e);
                                } finally {
                                    exitBtn.setEnabled(true);
                                }
                                // Reached even after an exception was handled, so the user goes
                                // back to MainActivity either way; CLEAR_TOP removes the
                                // activities above an existing MainActivity on the stack.
                                Intent intent = new Intent(ChatSettingActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                                break;
                        }
                    }
                });
                exitDialog.show();
            }
            break;
            case R.id.backBtn:
                finish();
                break;
            case R.id.createChatRoomBtn:
                // 创建群
                Intent intent  = new Intent(ChatSettingActivity.this,AddMCFriendActivity.class);
                // The "action" extra selects the flow in AddMCFriendActivity: "createAction" here,
                // and "addAction" with roomName from the member grid.
                intent.putExtra("action","createAction");
                startActivity(intent);

                break;
            default:
                break;
        }
    }

    private void setChatBg() {
        Intent intent = new Intent();
        intent.setClass(ChatSettingActivity.this, SetChatBgActivity.class);
        Bundle extras = new Bundle();
        // cid is passed under the "uid" key.
        extras.putString("uid", cid);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void findChat() {

    }

    /**
     * Looks up the chat partner by cid; a room is found too, since rooms are also kept in the
     * users table.
     */
    private void clearChat() {
        User chattingUser = getDB().getUser(cid);
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setContentText("您确定要删除和 " + chattingUser.getNick() + " 的聊天记录吗？", "清空", "取消");
        dialog.setOnDialogItemClick(this);
        dialog.show();
    }

    @Override
    public void onDialogItemClick(Dialog dialog, int which) {
        switch (which) {
            case R.id.btnConfirm:
                getDB().clearChatMsg(cid);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.setTop:
                db.setChatTop(cid, isChecked);
                break;
            case R.id.newMsg:
                pref.setNewMsgEnable(cid, isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && memberAdapter.isDeleteModel()) {
            memberAdapter.setDeleteModel(false);
            memberAdapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    public void onItemClick(View v, int position) {
        Log.d(TAG, "click position = " + position);
        // Position 0 is ignored whatever its view type.
        if (position == 0) {
            // do nothing
            return;
        }
        // The adapter's view type picks the action: DATA is a member cell, while ADD and DELETE
        // are control cells.
        int viewType = memberAdapter.getItemViewType(position);
        switch (viewType) {
            // 群成员：删除模式下移除该成员
            case RoomMemberAdapter.DATA:
                if (memberAdapter.isDeleteModel()) {
                    // The member, read here on the UI thread, is the task value and 0 the task id;
                    // removal runs off the UI thread and local state changes only in onPostExecute.
                    new ServiceTask(this).execute(memberList.get(position), 0);
                }
                break;
            // 添加成员
            case RoomMemberAdapter.ADD: {
                Intent intent = new Intent(this, AddMCFriendActivity.class);
                intent.putExtra("action", "addAction");
                intent.putExtra("roomName", cid);
                startActivity(intent);
                break;
            }
            // 切换删除模式
            case RoomMemberAdapter.DELETE: {
                // Flips delete mode and redraws the grid so every member cell shows the new mode.
                memberAdapter.setDeleteModel(memberAdapter.isDeleteModel() ? false : true);
                memberAdapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public Result doInBackground(Object value, int taskId) {
        Result result = new Result();
        try {
            // The member was taken from memberList on the UI thread, where the list is changed.
            ChatroomMember member = (ChatroomMember) value;
            getXmpp().removeRoomMember(cid, member);
            result.what = Result.RESULT;
            result.obj = member;
        } catch (Exception e) {
            result.what = Result.EXCEPTION;
            result.obj = e;
        }
        return result;
    }

    @Override
    public void onPostExecute(Result result, int taskId) {
        if (result.what == Result.EXCEPTION) {
            handleException((Exception) result.obj);
        } else {
            // The removed member itself comes back, whatever the list's order is now.
            ChatroomMember member = (ChatroomMember) result.obj;
            db.delRoomMember(cid, member.getUname());
            memberList.remove(member);
            memberAdapter.notifyDataSetChanged();
        }
    }

}
