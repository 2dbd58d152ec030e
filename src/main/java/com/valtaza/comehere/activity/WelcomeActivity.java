/*
 * Splash screen that routes the user on start. A first launch goes to the guide pages. Otherwise a
 * WAIT_TASK holds the screen for 1.5 seconds off the main thread; then stored login info with
 * auto-login starts LOGIN_TASK, and anything else reveals the hidden login and register buttons. A
 * successful login records the uid and runs TASK_UPDATE_ROSTER, whose result starts CoreService
 * and MainActivity before this screen closes. Any task error goes to handleException.
 */
package com.valtaza.comehere.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.LoginInfo;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.services.CoreService;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.xmpp.XmppApi;
import com.valtaza.comehere.xmpp.XmppUtils;

import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

public class WelcomeActivity extends BaseActivity implements
		ServiceTaskCallback, View.OnClickListener {
	/**
	 * Tags chaining the tasks: each onPostExecute case starts the next step.
	 */
	private static final int WAIT_TASK = 1;
	private static final int LOGIN_TASK = 2;
	private static final int TASK_UPDATE_ROSTER = 3;
	private Intent intent;
	/**
	 * Saved login read by isLogged and used later by the login task and its result.
	 */
	private LoginInfo info;
	private View loginImgBtn;
	private View regImgBtn;
	private PreferenceUtils pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setUnableGesture();
		pref = new PreferenceUtils(this, null);
		// The flag is cleared right after starting the guide, so the guide shows only on the first
		// launch.
		if(pref.isFirstLunch()){
			intent = new Intent(this, GuidePageActivity.class);
			startActivity(intent);
			pref.setNotFirstLunch();
			finish();
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_welcome);
		initView();


		new ServiceTask(this).execute(WAIT_TASK);
	}

	private void initView() {
		loginImgBtn = findViewById(R.id.loginimgbtn);
		regImgBtn = findViewById(R.id.regimgbtn);
		loginImgBtn.setOnClickListener(this);
		regImgBtn.setOnClickListener(this);
		// Hidden until the wait ends and no auto-login applies.
		loginImgBtn.setVisibility(View.INVISIBLE);
		regImgBtn.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v == loginImgBtn) {
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.common_right_in, R.anim.common_left_out);
		} else if (v == regImgBtn) {
			intent = new Intent(this, UserRegistActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.common_right_in, R.anim.common_left_out);
		}
	}

	private void isLogged() {
		PreferenceUtils pref = new PreferenceUtils(this, null);
		info = pref.getLoginInfo();
		// Needs both auto-login enabled and saved credentials; otherwise the user picks login or
		// register.
		if (pref.isAutoLogin() && info != null) {
			new ServiceTask(this).execute(LOGIN_TASK);
		} else {
			toLoginorRegist();
		}
	}

	private void toLoginorRegist() {
		
		loginImgBtn.setVisibility(View.VISIBLE);
		regImgBtn.setVisibility(View.VISIBLE);
	}

	private void toMainAct() {
		// The core service starts before MainActivity opens, and finish removes the splash from
		// the back stack.
		Intent intent = new Intent(this, CoreService.class);
		startService(intent);
		Intent intent1 = new Intent(this, MainActivity.class);
		startActivity(intent1);
		overridePendingTransition(R.anim.common_right_in, R.anim.common_left_out);
		finish();
	}

	@Override
	public Result doInBackground(Object param, int taskTag) {
		Result result = new Result();
		switch (taskTag) {
		case WAIT_TASK:
			try {
				// An interruption only shortens the wait.
				Thread.sleep(1500L);
			} catch (InterruptedException e1) {

			}
			break;
		case LOGIN_TASK:
			try {
				XmppApi xmppApi = getXmpp();
				// Logs in with the stored uid and token plus a resource string from XmppUtils.
				xmppApi.login(info.getUid(), info.getToken(),
						XmppUtils.getResource(this));
				result.what = Result.RESULT;
			} catch (Exception e) {
				// A failed login erases the stored credentials, so the next start shows the
				// buttons instead of retrying.
				pref.clearLoginInfo();
				result.what = Result.EXCEPTION;
				result.obj = e;
				e.printStackTrace();
			}
			break;
		case TASK_UPDATE_ROSTER:
			try {
				result.what = Result.RESULT;
			} catch (Exception e) {
				result.what = Result.EXCEPTION;
				result.obj = e;
				e.printStackTrace();
			}
			break;
		}
		return result;
	}

	@Override
	public void onPostExecute(Result result, int taskTag) {
		if (result.what == Result.EXCEPTION) {
			handleException((Exception) result.obj);
		} else {
			switch (taskTag) {
			case WAIT_TASK:
				isLogged();
				break;
			case LOGIN_TASK:
				Log.d("WelcomeActivity", "uid = " + info.getUid());
				// The uid is stored app-wide before the next task runs, so later screens see the
				// logged-in account.
				App.setUid(info.getUid());
				new ServiceTask(this).execute(TASK_UPDATE_ROSTER);
				break;
			case TASK_UPDATE_ROSTER:
				toMainAct();
				break;
			}
		}
	}


	private void updateRoster(Roster roster) throws Exception {
		DBApi dbApi = this.getDB();
		Collection<RosterEntry> rosterEntries = roster.getEntries();
		for (RosterEntry rosterEntry : rosterEntries) {
			String uname = Utils.getChatName(rosterEntry.getUser());
			Log.i(TAG, "entry.getType===>" + rosterEntry.getType());
			switch (rosterEntry.getType()) {
			case to:
			case both:
				if (dbApi.getUser(uname) == null) {
					User user = new User();
					user.setUname(uname);
					user = getXmpp().getUserInfo(user.getUname());
					dbApi.addUser(user);
				}
				break;
			default:
				dbApi.delUser(uname);
				dbApi.clearChatMsg(uname);
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
