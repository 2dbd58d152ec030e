/*
 * Shows a user's profile. It first uses the local DB record, or a stub built from the intent's uid
 * and nick, then refreshes it from the XMPP server in a ServiceTask. setupData chooses the
 * buttons: none for the signed-in uid, send-message for a user stored in db, and add-friend
 * otherwise. A fetched profile is saved with modifyUser and shown again. A null result, or one
 * without a uname, opens a dialog whose confirm button closes the screen. Add-friend sends a
 * subscription and records a NewFriend with status 1.
 */
package com.valtaza.comehere.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.NewFriend;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.dialog.AvatarDialog;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.image.ImageManager;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.xmpp.XmppApi;

public class UserDetailActivity extends BaseActivity implements View.OnClickListener,
		ServiceTaskCallback {

	private DBApi db;
	private User user;

	private ImageView userDetailPhoto;
	private TextView userDetailNickname;
	private TextView userDetailComehere;
	private TextView userDetailArea;
	private TextView userDetailSign;

	private Button userDetailSendmsg;
	private Button userDetailAdd;

	private TextView titleText;
	private Button backBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userdetail);
		initView();
		db = getDB();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String uid = bundle.getString("uid");
			String nick = bundle.getString("nick");
			// An unknown user gets a stub with only uname and nick, so the screen has something to
			// show before the server replies.
			user = db.getUser(uid);
			if (user == null) {
				user = new User();
				user.setUname(uid);
				user.setNick(nick);
			}
		}
		setupData();
		// The offline toast is only a warning. The fetch still starts, and any failure goes to
		// handleException.
		if (!Utils.isNetOK(this)) {
			UIHelper.toast(this, "没有可用网络");
		}
		new ServiceTask(this).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.userdetail_photo:
			// Shows the high-resolution avatar, not the thumbnail loaded in setupData.
			AvatarDialog avatarDialog = new AvatarDialog(this,
					R.style.avatar_left_show_anim);
			avatarDialog.setAvatar(user.getHdAvatar());
			avatarDialog.show();
			break;
		case R.id.userdetail_sendmsg:
			// Opens a chat of type 0 keyed by uname, then finishes so Back does not return here.
			Intent intent = new Intent(this, ChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("chatId", user.getUname());
			bundle.putInt("chatType", 0);
			intent.putExtras(bundle);
			startActivity(intent);
			this.finish();
			break;
		case R.id.userdetail_add_friend:
			if (!Utils.isNetOK(this)) {
				UIHelper.toast(this, "没有可用网络");
				break;
			}
			try {
				XmppApi helper = getXmpp();
				NewFriend friend = new NewFriend();
				// The pending-friend record and the toast happen only when subscribe returns true.
				// A false result shows nothing, and exceptions go to handleException.
				if (helper.subscribe(user.getUname())) {
					friend.setUid(user.getUname());
					friend.setName(user.getNick());
					friend.setStatus(1); // 等同意
					friend.setAvatar(user.getAvatar());
					getDB().addNewFriend(friend);
					UIHelper.toast(this, "已发送好友邀请");
				}
			} catch (Exception e) {
				handleException(e);
			}
			break;
		}
	}

	private void initView() {
		userDetailPhoto = (ImageView) findViewById(R.id.userdetail_photo);
		userDetailComehere = (TextView) findViewById(R.id.userdetail_weixin);
		userDetailNickname = (TextView) findViewById(R.id.userdetail_nickname);
		userDetailArea = (TextView) findViewById(R.id.userdetail_area);
		userDetailSign = (TextView) findViewById(R.id.userdetail_sign);
		userDetailSendmsg = (Button) findViewById(R.id.userdetail_sendmsg);
		userDetailAdd = (Button) findViewById(R.id.userdetail_add_friend);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("好友信息");
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		userDetailSendmsg.setOnClickListener(this);
		userDetailAdd.setOnClickListener(this);
		userDetailPhoto.setOnClickListener(this);
	}

	private void setupData() {
		// Checks run in this order, so the signed-in user's own profile never gets either button,
		// even when stored in db.
		if (user.getUname().equals(App.getUid())) {
			userDetailAdd.setVisibility(View.GONE);
			userDetailSendmsg.setVisibility(View.GONE);
		} else if (db.getUser(user.getUname()) != null) {
			userDetailAdd.setVisibility(View.GONE);
			userDetailSendmsg.setVisibility(View.VISIBLE);
		} else {
			userDetailAdd.setVisibility(View.VISIBLE);
			userDetailSendmsg.setVisibility(View.GONE);
		}
		ImageManager.getInstance().loadUserAvatar(user.getAvatar(), userDetailPhoto);
		userDetailNickname.setText(user.getNick());
		userDetailSign.setText(user.getSignature());
		userDetailComehere.setText(user.getUname());
		String province = user.getProvince();
		String city = user.getCity();
		// Both parts are needed. Equal province and city are shown once; different ones are joined
		// with two spaces. If either is null the area is blank.
		if (province != null && city != null) {
			if (user.getProvince().equals(city)) {
				userDetailArea.setText(province);
			} else {
				userDetailArea.setText(province + "  " + city);
			}
		} else {
			userDetailArea.setText("");
		}
	}

	@Override
	public Result doInBackground(Object value, int taskId) {
		Result result = new Result();
		try {
			// The fetched User goes back in result.obj. Any exception is passed on as is.
			result.obj = getXmpp().getUserInfo(user.getUname());
			result.what = Result.RESULT;
		} catch (Exception e) {
			result.what = Result.EXCEPTION;
			result.obj = e;
		}
		return result;
	}

	@Override
	public void onPostExecute(Result result, int taskId) {
		if (result.what == Result.EXCEPTION) {
			handleException((Exception)result.obj);
		} else {
			// user is replaced even by a null result, which then falls into the dialog branch.
			user = (User) result.obj;
			Log.i(TAG, "user:" + user);
			if (user != null && user.getUname() != null) {
				db.modifyUser(user);
				setupData();
			} else {
				ConfirmDialog dialog = new ConfirmDialog(this);
				dialog.setContentText("搜索失败或用户不存在", "确认");
				dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {
					@Override
					public void onDialogItemClick(Dialog dialog, int which) {
						switch (which) {
						case R.id.btnConfirm:
							finish();
							break;
						}
					}
				});
				dialog.show();
				// Not cancelable, so Back or an outside touch won't dismiss the dialog, and
				// confirm closes the activity.
				dialog.setCancelable(false);
			}
		}
	}
}
