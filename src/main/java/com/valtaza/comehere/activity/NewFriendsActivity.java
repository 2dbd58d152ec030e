/*
 * Lists friend requests and phone contacts who can be added, and reloads them each time the screen
 * resumes. onResume clears the new-subscription flag and starts a ServiceTask. On the worker
 * thread, doInBackground gathers the database's new-friend list, then walks the device contacts
 * and turns each new mobile number into a NewFriend with a status and an avatar. onPostExecute
 * copies that result into shownFriends, the list the adapter draws and item clicks read, and shows
 * the empty tip when nothing came back. The back and add-friend buttons share onClick.
 */
package com.valtaza.comehere.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.adapter.NewFriendsListAdapter;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.NewFriend;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.xmpp.XmppApi;

import java.util.ArrayList;
import java.util.List;

public class NewFriendsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		ServiceTaskCallback, View.OnClickListener {

	private List<NewFriend> newFriends;
	/**
	 * The adapter's own list. It is only cleared and refilled on the main thread and never
	 * reassigned, so the worker can rebuild newFriends without touching what is on screen.
	 */
	private List<NewFriend> shownFriends = new ArrayList<NewFriend>();
	private ListView listView;
	private NewFriendsListAdapter adapter;

	private TextView noDataTip;
	private TextView titleText;
	private Button addFriend;

	private DBApi db;
	private PreferenceUtils pref;
	private XmppApi xmpp;
	private Button backBtn;
	private ProgressBar progressBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friends);
		newFriends = new ArrayList<NewFriend>();
		xmpp = getXmpp();
		initViews();
		// db and pref are set after initViews but before onResume, which is the first place either
		// one is used.
		db = getDB();
		pref = getPref();
	}

	@Override
	protected void onResume() {
		super.onResume();
		pref.setNewSubscribe(false); // 清除新的好友提醒
		noDataTip.setVisibility(View.INVISIBLE);
		// Runs on every resume, so returning from another screen reloads the whole list; the
		// progress bar is hidden again only after a successful result.
		new ServiceTask(this).execute();
		progressBar.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		noDataTip = (TextView) findViewById(R.id.tv_tip);
		listView = (ListView) findViewById(R.id.listview_new_friends);
		titleText = (TextView) findViewById(R.id.titleText);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		titleText.setText("新的朋友");
		addFriend = (Button) findViewById(R.id.addFriendTv);

		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		adapter = new NewFriendsListAdapter(NewFriendsActivity.this, shownFriends);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		addFriend.setOnClickListener(this);
	}

	/**
	 * 对手机通讯录的操作
	 */
	public void getContacters() throws Exception {
		// Called from doInBackground, so it queries the contacts off the main thread. It appends
		// to newFriends, which already holds the database entries by then, so the duplicate check
		// covers those entries as well.
		Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null,
				null, null);
		try {
			if (cur.moveToFirst()) {
				int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);// 获取手机联系人的ID
				int displayNameColumn = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);// 获取手机联系人的名字
				do {
					// 获得手机联系人的ID号
					String contactId = cur.getString(idColumn);
					// 获得手机联系人的姓名
					String disPlayName = cur.getString(displayNameColumn);
					/*
					 * 查看该联系人是否有电话号码，没有则为0
					 */
					int phoneCount = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// Inside a do-while, continue jumps to the moveToNext condition, so a skipped
					// contact still advances the cursor.
					if (phoneCount == 0)
						continue;
					/*
					 * 根据联系人ID 查询处电话信息
					 */
					Cursor phone = getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId
									+ " and " + ContactsContract.CommonDataKinds.Phone.TYPE + "="
									+ ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, null);
					// The phone query keeps only this contact's mobile-type rows. Each cursor is
					// closed in its own finally block, even when a lookup throws and ends the
					// whole load.
					try {
						if (phone.moveToFirst()) {
							do {
								String phoneNumber = phone
										.getString(phone
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								// Drops numbers that isHeier rejects and the user's own uid.
								if (!isHeier(phoneNumber) || phoneNumber.equals(App.getUid()))
									continue;
								NewFriend contacter = new NewFriend(disPlayName, phoneNumber);
								// indexOf compares with NewFriend's equals, so an entry equal to
								// one already listed, whether from the database or an earlier
								// contact, is skipped.
								if (-1 < newFriends.indexOf(contacter)) {
									continue;
								}

								User user = db.getUser(phoneNumber);
								if (user != null) {
									// A match in the local user table gives status 2 and its
									// stored avatar; a number not found there gets status 0.
									contacter.setStatus(2);
									contacter.setAvatar(user.getAvatar());
								} else {
									contacter.setStatus(0);
									// A known user takes the avatar from the local database; anyone else
									// needs a network lookup, and a contact whose lookup finds nothing or
									// fails keeps the default avatar.
									try {
										User info = xmpp.getUserInfo(contacter.getUid());
										if (info != null)
											contacter.setAvatar(info.getAvatar());
									} catch (Exception e) {
										// the row shows the default avatar
									}
								}
								contacter.setMsg("手机联系人");

								newFriends.add(contacter);
							} while (phone.moveToNext());
						}
					} finally {
						phone.close();
					}
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// No header offset here: position indexes shownFriends directly, and both the uid and the
		// display name go to the detail screen.
		NewFriend friend = shownFriends.get(position);
		Intent intent = new Intent(context, UserDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("uid", friend.getUid());
		bundle.putString("nick", friend.getName());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public Result doInBackground(Object value, int taskType) {
		Result result = new Result();
		try {
			// Each load fills a new list of its own on the worker thread; the adapter's list is
			// replaced with it in onPostExecute.
			newFriends = new ArrayList<NewFriend>();
			newFriends.addAll(db.getNewFriendList());
			getContacters();
			result.what = Result.RESULT;
			result.obj = newFriends;
		} catch (Exception e) {
			result.what = Result.EXCEPTION;
			result.obj = e;
		}
		return result;
	}

	@Override
	public void onPostExecute(Result result, int taskType) {
		// On failure the exception goes to handleException, and the rows shown before stay on
		// screen.
		if (result.what == Result.EXCEPTION) {
			handleException((Exception) result.obj);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			@SuppressWarnings("unchecked")
			List<NewFriend> loaded = (List<NewFriend>) result.obj;
			shownFriends.clear();
			shownFriends.addAll(loaded);
			adapter.notifyDataSetChanged();
			if (loaded.size() > 0) {
				noDataTip.setVisibility(View.INVISIBLE);
			} else {
				noDataTip.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by reference against the fields set in initViews.
		if (v == backBtn) {
			finish();
		} else if (v == addFriend) {
			startActivity(new Intent(this, UserSearchActivity.class));
		}
	}
}
