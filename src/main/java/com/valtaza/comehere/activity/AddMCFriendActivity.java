/*
 * Lets the user pick contacts either to create a group chat ("createAction") or to add them to an
 * existing room ("addAction"). onCreate reads the action, loads the joinable users without the
 * current user, and builds an expandable list with a letter index. The adapter records checks in
 * the shared checkedMap. The add button collects the checked users, checks their count and runs a
 * ServiceTask with the task id. This class serves that task through doInBackground and
 * onPostExecute; on success it opens ChatActivity with chatType 1 and finishes.
 */
package com.valtaza.comehere.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.adapter.AddToMultiChatListAdapter;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.Chatroom;
import com.valtaza.comehere.bean.ChatroomMember;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.widget.AssortView;
import com.valtaza.comehere.xmpp.XmppApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddMCFriendActivity extends BaseActivity implements
		AssortView.OnTouchAssortListener, ServiceTaskCallback, View.OnClickListener {

	/**
	 * These ids are passed to ServiceTask and switched on in both callbacks.
	 */
	private static final int TASK_CREATE = 0;
	private static final int TASK_ADD = 1;

	private ExpandableListView eListView;
	private AssortView assortView;
	private AddToMultiChatListAdapter adapter;
	private PopupWindow popupWindow;
	private View layoutView;
	private TextView text;

	private List<User> users;
	private List<User> selectedUser = new ArrayList<User>();

	/**
	 * Keyed by user name; a missing entry or false means unchecked.
	 */
	private HashMap<String, Boolean> checkedMap;

	private XmppApi xmpp;
	private DBApi db;

	private int task;
	/**
	 * Set only for the add action; for create it stays null when passed to getUserListCanJoin.
	 */
	private String roomName;

	private Button backBtn;
	private Button addBtn;
	private TextView titleText;

	private User self;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_multi_chat_friend);

		this.db = getDB();
		this.xmpp = getXmpp();

		Bundle bundle = getIntent().getExtras();
		String action = bundle.getString("action");

		// An action matching neither branch leaves task at its default 0, which is TASK_CREATE.
		if ("createAction".endsWith(action)) {
			this.task = TASK_CREATE;
		} else if ("addAction".equals(action)) {
			this.task = TASK_ADD;
			this.roomName = bundle.getString("roomName");
		}

		this.checkedMap = new HashMap<String, Boolean>();

		// getDatas must run first, since the adapter is built from users.
		getDatas();
		initViews();
	}

	private void initViews() {
		this.eListView = (ExpandableListView) findViewById(R.id.elist);
		this.assortView = (AssortView) findViewById(R.id.assort);
		this.titleText = (TextView) findViewById(R.id.titleText);
		this.titleText.setText("邀请群聊");
		this.backBtn = (Button) findViewById(R.id.backBtn);
		this.backBtn.setOnClickListener(this);
		this.addBtn = (Button) findViewById(R.id.addBtn);
		this.addBtn.setOnClickListener(this);

		this.eListView.setItemsCanFocus(false);
		this.eListView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
		this.assortView.setOnTouchAssortListener(this);

		this.adapter = new AddToMultiChatListAdapter(this, users, checkedMap);
		this.eListView.setAdapter(this.adapter);
		// Expands every group so all contacts show without tapping.
		final int length = this.adapter.getGroupCount();
		for (int i = 0; i < length; i++) {
			this.eListView.expandGroup(i);
		}

		layoutView = LayoutInflater.from(this).inflate(
				R.layout.dialog_letter_layout, null);
		text = (TextView) layoutView.findViewById(R.id.content);
	}

	private void getDatas() {
		users = new ArrayList<User>();
		users.addAll(db.getUserListCanJoin(this.roomName));
		this.self=db.getUser(App.getUid());
		// Removes the current user's own record so they cannot invite themselves.
		users.remove(self);
	}

	@Override
	public void onTouchAssortListener(String str) {
		// Jumps to the group whose key matches the touched letter, if there is one.
		int index = adapter.getAssort().getHashList().indexOfKey(str);
		if (index != -1) {
			eListView.setSelectedGroup(index);
		}
		if (popupWindow != null) {
			text.setText(str);
		} else {
			// Created on the first touch as a square, centred popup with sides of screen[0]/5. It
			// is reused while the finger stays down and rebuilt after onTouchAssortUP clears it.
			int[] screen = getDisplayMetrics();
			popupWindow = new PopupWindow(layoutView, screen[0] / 5,
					screen[0] / 5, false);
			popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER,0,0);
		}
		text.setText(str);
	}

	@Override
	public void onTouchAssortUP() {
		if (popupWindow != null)
			popupWindow.dismiss();
		popupWindow = null;
	}

	@Override
	public Result doInBackground(Object param, int taskId) {
		// RESULT comes with the room or room name in obj; EXCEPTION carries the exception.
		Result result = new Result();
		// Builds one member per selected user from name, nick and avatar.
		List<ChatroomMember> mList = new ArrayList<ChatroomMember>();
		ChatroomMember member = null;
		for (User u : selectedUser) {
			member = new ChatroomMember();
			member.setUname(u.getUname());
			member.setNick(u.getNick());
			member.setAvatar(u.getAvatar());
			mList.add(member);
		}
		try {
			switch (taskId) {
			case TASK_CREATE:
				member = new ChatroomMember();
				member.setUname(self.getUname());
				member.setNick(self.getNick());
				member.setAvatar(self.getAvatar());
				// For creation the current user is appended with role 9. The room nick is built
				// from the full list, and the name returned by createRoom is stored on the room.
				member.setRole(9);
				mList.add(member);
				Chatroom room = new Chatroom();
				room.setUname(App.getUid());
				room.setNick(Utils.generateRoomNick(mList));
				room.setMembers(mList);
				String chatRoomName = xmpp.createRoom(room);
				room.setName(chatRoomName);
				result.what = Result.RESULT;
				result.obj = room;
				break;
			case TASK_ADD:
				xmpp.addRoomMember(this.roomName, mList);
				result.what = Result.RESULT;
				result.obj = roomName;
				break;
			}
		} catch (Exception e) {
			result.what = Result.EXCEPTION;
			result.obj = e;
		}

		return result;
	}

	@Override
	public void onPostExecute(Result result, int taskId) {
		// On failure the screen stays open so the user can retry.
		if (result.what == Result.EXCEPTION) {
			handleException((Exception) result.obj);
			return ;
		}
		Intent intent = null;
		switch (taskId) {
		case TASK_CREATE:
			Chatroom room = (Chatroom) result.obj;
			intent = new Intent(AddMCFriendActivity.this, ChatActivity.class);
			intent.putExtra("chatId", room.getName());
			intent.putExtra("chatType", 1);
			startActivity(intent);
			finish();
			break;
		case TASK_ADD:
			intent = new Intent(AddMCFriendActivity.this, ChatActivity.class);
			// For adding, result.obj holds the room name, so it becomes the chat id.
			intent.putExtra("chatId", result.obj + "");
			intent.putExtra("chatType", 1);
			startActivity(intent);
			finish();
			break;
		}
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.addBtn:

			// The selection is rebuilt on every press, so unchecked users drop out.
			selectedUser.clear();
			for (User user : users) {
				if (checkedMap.get(user.getUname()) != null
						&& checkedMap.get(user.getUname())) {
					selectedUser.add(user);
				}
			}
			if (this.task == TASK_CREATE) {
				// Creation needs at least two others, which makes three members with the current
				// user; adding needs at least one.
				if (selectedUser.size() < 2) {
					UIHelper.toast(this, "至少需要选择2位好友...");
					return;
				}
				new ServiceTask(this, "正在创建...").execute(TASK_CREATE);

			}else if (this.task == TASK_ADD) {
				if (selectedUser.size() < 1) {
					UIHelper.toast(this, "至少需要选择1位好友...");
					return;
				}
				new ServiceTask(this, "正在添加...").execute(TASK_ADD);
			}
			
			
			break;
		}

	}

}
