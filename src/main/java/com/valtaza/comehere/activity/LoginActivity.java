/*
 * Logs the user in over XMPP with a mobile-number account and a password, then caches contact data
 * and opens the main screen. login checks the input and the network, then runs a ServiceTask with
 * TASK_LOGIN. doInBackground does the work off the UI thread, and onPostExecute starts the next
 * step. After a successful login, the first run fetches the roster into the database, while later
 * runs take TASK_UPDATE_ROSTER, which only reports success. Either way toMainAct saves the login,
 * starts CoreService, finishes the tracked activities and opens MainActivity.
 */
package com.valtaza.comehere.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.LoginInfo;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.services.CoreService;
import com.valtaza.comehere.util.PatternUtils;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.widget.ClearEditText;
import com.valtaza.comehere.xmpp.XmppApi;
import com.valtaza.comehere.xmpp.XmppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * 登录
 *
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, ServiceTaskCallback, TextWatcher,
		View.OnKeyListener, View.OnFocusChangeListener {
	/**
	 * Task codes passed to ServiceTask.execute and handed back to doInBackground and onPostExecute
	 * to choose the step.
	 */
	private static final int TASK_LOGIN = 0;
	private static final int TASK_GET_ROSTER = 1;
	private static final int TASK_UPDATE_ROSTER = 2;

	private Button loginButton; // 登录
	private ClearEditText userEditText;
	private ClearEditText pwdEditText;

	/**
	 * Set by login on the UI thread before a task starts; read later by the background task and by
	 * toMainAct.
	 */
	private String userNameValue, passwordValue;

	private XmppApi xmpp;

	private PreferenceUtils pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_login);
		// Preferences used before login; loginSuccessful swaps this for the instance from
		// getPref().
		pref = new PreferenceUtils(this, null);
		xmpp = getXmpp();

		initViews();
	}

	/**
	 * 初始化布局
	 */
	@SuppressLint("NewApi")
	private void initViews() {
		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		userEditText = (ClearEditText) findViewById(R.id.userEditText);
		pwdEditText = (ClearEditText) findViewById(R.id.pwdEditText);
		loginButton = (Button) findViewById(R.id.loginButton);

		String account = pref.getDefaultAccount();
		// A saved default account prefills the user field and moves focus to the password field.
		if (account != null && !account.equals("")) {
			userEditText.setText(account);

			pwdEditText.requestFocus();
		}

		loginButton.setOnClickListener(this);

		// Lets the Enter key on the password field start a login through onKey.
		pwdEditText.setOnKeyListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.loginButton:
			login();
			break;
		}
	}

	/**
	 * 登录
	 */
	private void login() {
		userNameValue = userEditText.getText().toString();
		passwordValue = pwdEditText.getText().toString();

		// Checks run in order and stop at the first failure: empty fields, then mobile-number
		// format, then network. For example, an empty password shows the empty-field toast even if
		// the user name is also invalid.
		if ("".equals(userNameValue) || "".equals(passwordValue)) {
			UIHelper.toast(this, "用户名或密码不能为空！");
		} else if (!PatternUtils.isMobileNO(userNameValue)) {

			UIHelper.toast(this, "用户名不能为非法的手机号");
		} else if (!Utils.isNetOK(this)) {
			UIHelper.toast(this, "没有可用网络");
		} else {
			// The account is saved as the default before the login result is known, so it is
			// prefilled next time even if this login fails.
			pref.setDefaultAccount(userNameValue);
			new ServiceTask(this, "正在登陆...").execute(TASK_LOGIN);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		pref.setAutoLogin(isChecked);
	}

	@Override
	public Result doInBackground(Object arg, int task) {
		// Any exception is caught and stored with EXCEPTION, so onPostExecute reports it through
		// handleException and the background thread does not throw.
		Result result = new Result();
		try {
			switch (task) {
			case TASK_LOGIN:
				result.what = Result.RESULT;

				System.out.println(XmppUtils.getResource(this));
				getXmpp().login(userNameValue, passwordValue,
						XmppUtils.getResource(this));
				break;
			case TASK_GET_ROSTER:
				result.what = Result.RESULT;
				Roster roster = getXmpp().getRoster();

				getRoster(roster);
				break;
			case TASK_UPDATE_ROSTER:
				result.what = Result.RESULT;
				break;
			}
		} catch (Exception e) {
			result.what = Result.EXCEPTION;
			result.obj = e;
		}
		return result;
	}

	@Override
	public void onPostExecute(Result result, int task) {
		// On an exception the chain stops: no further task runs and the login screen stays open.
		if (result.what == Result.EXCEPTION) {
			handleException((Exception) result.obj);
		} else {
			switch (task) {
			case TASK_LOGIN:
				loginSuccessful();
				break;
			case TASK_GET_ROSTER:
				toMainAct();
				break;
			case TASK_UPDATE_ROSTER:
				toMainAct();
				break;
			}
		}
	}

	private void toMainAct() {
		// Marks the roster as fetched, so later logins take the update path in loginSuccessful.
		pref.setNotFirstGetRoster();
		pref.saveLoginInfo(new LoginInfo(userNameValue, passwordValue));

		Intent intent = new Intent(LoginActivity.this, CoreService.class);
		startService(intent);

		// Finishes each tracked activity, so going back from MainActivity does not return to them.
		for (Activity act : activityList) {
			act.finish();
		}

		Intent intent2 = new Intent(this, MainActivity.class);
		startActivity(intent2);
		overridePendingTransition(R.anim.common_right_in,
				R.anim.common_left_out);
	}

	private void loginSuccessful() {
		App.setUid(userNameValue);
		pref = getPref();

		Log.i(TAG, userNameValue + ":登陆成功！");
		// Only the first login does the full roster fetch; every later login runs
		// TASK_UPDATE_ROSTER.
		if (pref.isFirstGetRoster()) {
			new ServiceTask(this, "获取数据...").execute(TASK_GET_ROSTER);
		} else {
			new ServiceTask(this, "更新数据...").execute(TASK_UPDATE_ROSTER);
		}
	}

	/**
	 * 获取并缓存花名册
	 */
	private void getRoster(Roster roster) throws Exception {
		// Builds the user's own record first, then one record for each roster entry of type to or
		// both, skipping all other types, and stores them with a single addUserList call. Each
		// record costs one getUserInfo call.
		List<User> userList = new ArrayList<User>();
		// 添加自己的信息
		User self = new User();
		self.setUname(App.getUid());
		// The User built above only supplies the name; the stored record is the one getUserInfo
		// returns.
		self = xmpp.getUserInfo(self.getUname());
		userList.add(self);

		Collection<RosterEntry> entries = roster.getEntries();
		for (RosterEntry entry : entries) {
			if (entry.getType() == RosterPacket.ItemType.to
					|| entry.getType() == RosterPacket.ItemType.both) {
				User user = new User();
				// The entry's JID is turned into a chat name by Utils.getChatName before the
				// lookup.
				user.setUname(Utils.getChatName(entry.getUser()));
				user = xmpp.getUserInfo(user.getUname());
				userList.add(user);
			}
		}

		DBApi db = getDB();
		db.addUserList(userList);
	}

	/**
	 * Syncs the database with the roster. A to or both contact that is missing locally is fetched
	 * and added. Any other type deletes that user and clears their chat messages.
	 */
	private void updateRoster(Roster roster) throws Exception {
		DBApi db = getDB();
		Collection<RosterEntry> entries = roster.getEntries();
		for (RosterEntry entry : entries) {
			String uname = Utils.getChatName(entry.getUser());
			switch (entry.getType()) {
			case to:
			case both:
				if (db.getUser(uname) == null) {
					User user = new User();
					user.setUname(uname);
					user = getXmpp().getUserInfo(user.getUname());

					db.addUser(user);
				}
				break;
			default:
				db.delUser(uname);
				db.clearChatMsg(uname);
				break;
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only an Enter key-down on the password field is consumed; any other key returns false,
		// so normal typing goes on.
		if (v == pwdEditText) {
			if (keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				handled = true;

				login();
			}
		}

		return handled;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public void finish() {
		super.finish();
		// Applies the reverse slide animation on every finish, including the back button.
		overridePendingTransition(R.anim.common_left_in,
				R.anim.common_right_out);
	}

}
