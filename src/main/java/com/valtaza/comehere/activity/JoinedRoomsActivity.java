/*
 * Shows the chatrooms stored in the local database as a list and lets the user open or leave them.
 * The adapter holds roomList by reference, so each reload clears and refills that same list and
 * then notifies the adapter. Tapping a row opens ChatActivity as a group chat for that room's
 * name. Long-pressing asks for confirmation, leaves the room over XMPP, then drops it from the
 * list and the database.
 */
package com.valtaza.comehere.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.adapter.JoinedRoomsAdapter;
import com.valtaza.comehere.bean.Chatroom;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 已加入的群
 *
 */
public class JoinedRoomsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener {
	private JoinedRoomsAdapter adapter;

	private ListView lstv;
	private Button backBtn;
	private TextView createBtn;

	/**
	 * Shared with the adapter, so it must be changed in place and never reassigned, or the adapter
	 * would keep showing the old list.
	 */
	private List<Chatroom> roomList = new ArrayList<Chatroom>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joined_rooms);

		initViews();

		// Must run after initViews, because it notifies the adapter that initViews creates;
		// onResume reloads the list again right after.
		initData();
	}

	private void initViews() {
		lstv = (ListView) findViewById(R.id.lstv);
		backBtn = (Button) findViewById(R.id.backBtn);
		createBtn = (TextView) findViewById(R.id.createBtn);

		createBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		lstv.setOnItemClickListener(this);
		lstv.setOnItemLongClickListener(this);

		adapter = new JoinedRoomsAdapter(this, roomList);
		lstv.setAdapter(adapter);
	}

	private void initData() {
		List<Chatroom> list = getDB().getRoomList();
		roomList.clear();
		roomList.addAll(list);

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position indexes roomList directly, since the adapter is built on this same list.
		Chatroom room = roomList.get(position);
		String name = room.getName();

		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("chatId", name);
		// 1 = group chat
		intent.putExtra("chatType", 1);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.createBtn:
			Intent intent = new Intent(this, AddMCFriendActivity.class);
			intent.putExtra("action", "createAction");
			startActivity(intent);
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		ConfirmDialog dialog = new ConfirmDialog(context);
		dialog.setContentText("确定要删除该群吗？", "删除", "取消");
		dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {

			@Override
			public void onDialogItemClick(Dialog d, int item) {
				if (item == R.id.btnConfirm) {
					// Without a network the confirm action only shows a toast and returns, so the
					// room stays in the list and the database.
					if (!Utils.isNetOK(JoinedRoomsActivity.this)) {
						UIHelper.toast(context, "没有可用网络");
						return;
					}

					Chatroom room = roomList.get(position);
					String roomName = room.getName();
					try {
						// Leaving comes first: if it throws, the catch skips the removal, so the
						// list and the database still hold the room.
						getXmpp().leaveRoom(roomName);

						roomList.remove(room);
						getDB().delRoom(roomName);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						handleException(e);
					}
				}
			}
		});
		dialog.show();
		// Returning true consumes the long press, so onItemClick does not also open the chat.
		return true;
	}

	private void refreshList() {
		List<Chatroom> chatInfoList = getDB().getRoomList();
		roomList.clear();
		roomList.addAll(chatInfoList);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume lets rooms changed on other screens appear when the user
		// returns here.
		refreshList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
