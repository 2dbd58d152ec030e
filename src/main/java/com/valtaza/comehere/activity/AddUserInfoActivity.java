/*
 * Collects a password, repeated password, nickname and sex for the mobile number passed in the
 * launching intent's "mobileNum" extra, registers that account over XMPP and then logs it in.
 * Clicking the enter button runs validate(), builds a User and starts a ServiceTask for
 * TASK_SUBMIT. doInBackground does the network call for each task id, and onPostExecute acts on
 * the outcome. A successful registration chains a TASK_LOGIN task. When that finishes, the user's
 * own profile is stored locally, the login details are saved, CoreService is started and every
 * open activity is replaced by MainActivity.
 */
package com.valtaza.comehere.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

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
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.xmpp.XmppApi;
import com.valtaza.comehere.xmpp.XmppUtils;

import org.jivesoftware.smack.packet.IQ;

public class AddUserInfoActivity extends BaseActivity implements OnClickListener, OnCheckedChangeListener, ServiceTaskCallback
{
	private EditText pwEdt, pwAgainEdt, nickEdt;
	private RadioGroup sexGroup;
	private RadioButton maleBtn, femaleBtn;
	private Button enterBtn;
    private Button backBtn;
	private TextView titleText;
	/**
	 * Stays null when the intent carries no extras; validate() then rejects the form before
	 * reading any field.
	 */
	private String mobileNo = null;
	/**
	 * Set by validate() and reused when building the User, so it holds the text that passed the
	 * last successful check.
	 */
	private String password;
	/**
	 * Set only by onCheckedChanged; "male" becomes sex 1 and anything else 0 when the User is
	 * built.
	 */
	private String sex;
	
	/**
	 * Task ids passed to ServiceTask.execute and handed back to doInBackground and onPostExecute
	 * to pick the branch.
	 */
	private static final int TASK_SUBMIT = 0;
	private static final int TASK_LOGIN = 1;
	private XmppApi xmpp;
	/**
	 * Built on a valid submit and read again by the login task and loginSuccessful, so
	 * registration and login use the same account.
	 */
	private User user;
	private PreferenceUtils pref;
	/**
	 * Message of the first failed check in validate(), which onClick shows in a toast.
	 */
	private String errorMsg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_user_info);
		setTitle("设置基本信息");
		pref = new PreferenceUtils(this, null);
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
			mobileNo = bundle.getString("mobileNum");
		initView();
		xmpp = getXmpp();
	}
	
	private void initView()
	{
		pwEdt = (EditText) findViewById(R.id.edt_password);
		pwAgainEdt = (EditText) findViewById(R.id.edt_password_again);
		nickEdt = (EditText) findViewById(R.id.edt_nick);
		maleBtn  = (RadioButton) findViewById(R.id.radiobutton1);
		femaleBtn  = (RadioButton) findViewById(R.id.radiobutton2);
		sexGroup  = (RadioGroup) findViewById(R.id.radioGroup);
		sexGroup.setOnCheckedChangeListener(this);
		enterBtn  = (Button) findViewById(R.id.btn_enter);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("注册用户信息");
        backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
		// The listener is registered above before this call, so checking the male button fires
		// onCheckedChanged and sex starts as "male" instead of null.
		maleBtn.setChecked(true);
		enterBtn.setOnClickListener(this);
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure: missing number, empty password,
	 * empty repeat, empty nickname, length under 6, mismatch, then no network. Each failure sets
	 * errorMsg, and most of them focus the field at fault. For example, a password "abc12" with a
	 * matching repeat fails on its length of 5 before the match check is reached.
	 */
	private boolean validate()
	{
		boolean result = false;
		if (mobileNo == null)
		{
			errorMsg = "错误，空的手机号";
			return result;
		}
		password = pwEdt.getText().toString();
		if (password.equals(""))
		{
			errorMsg = "密码不能为空";
			pwEdt.requestFocus();
		}
		else
		{
			String passwordAgain = pwAgainEdt.getText().toString();
			if (passwordAgain.equals(""))
			{
				errorMsg = "重复密码不能为空";
				pwAgainEdt.requestFocus();
			}
			else
			{
				String nick = nickEdt.getText().toString();
				if ("".equals(nick))
				{
					errorMsg = "昵称不能为空";
					nickEdt.requestFocus();
				}
				else if (password.length() < 6)
				{
					errorMsg = "密码不能少于6位";
					pwEdt.requestFocus();
				}
				else if (!password.equals(passwordAgain))
				{
					errorMsg = "两次输入的密码不同";
					pwAgainEdt.requestFocus();
				}
				else if (!Utils.isNetOK(this))
				{
					errorMsg = "没有可用网络";
				}
				else
					result = true;
			}
		}
		return result;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_enter:
			if (validate())
			{
				user = new User();
				user.setUname(mobileNo);
				user.setPwd(password);
				user.setNick(nickEdt.getText().toString());
				// A checked male button gives 1; female or an unset value gives 0.
				user.setSex("male".equals(sex) ? 1 : 0);
				new ServiceTask(this, "正在注册...").execute(TASK_SUBMIT);
			}
			else
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			break;
        case R.id.backBtn:
            finish();
            break;
		}
	}
	
	@Override
	public Result doInBackground(Object param, int task)
	{
		// Exceptions from either network call are caught and returned as Result.EXCEPTION so that
		// onPostExecute handles them on the UI thread. The login branch leaves obj empty because
		// only its success is used.
		Result result = new Result();
		try
		{
			switch (task)
			{
			case TASK_SUBMIT:
				result.what = Result.RESULT;
				result.obj = xmpp.regist(user);
				break;
			case TASK_LOGIN:
				result.what = Result.RESULT;
				xmpp.login(user.getUname(), user.getPwd(), XmppUtils.getResource(this));
				break;
			}
		}
		catch (Exception e)
		{
			result.what = Result.EXCEPTION;
			result.obj = e;
		}
		return result;
	}
	
	@Override
	public void onPostExecute(Result result, int task)
	{
		if (result.what == Result.EXCEPTION)
			handleException((Exception) result.obj);
		else
		{
			switch (task)
			{
			case TASK_SUBMIT:
				if (result.what == Result.EXCEPTION)
					handleException((Exception) result.obj);
				else
				{
					// The server answers a registration with an IQ. An ERROR whose error text is
					// "conflict(409)" is reported as already registered, any other ERROR as a
					// failed registration, and RESULT means the account was created.
					IQ iq = (IQ) result.obj;
					if (iq.getType() == IQ.Type.ERROR) 
					{  
		                if (iq.getError().toString().equalsIgnoreCase("conflict(409)")) 
		                {  
		                	Toast.makeText(getApplicationContext(), "已被注册", Toast.LENGTH_SHORT).show();
		                }
		                else
		                {
		                	Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show(); 
		                } 
		            } 
					else if (iq.getType() == IQ.Type.RESULT)
					{
						Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show(); 
						// The default account is saved before login starts, so the number is kept
						// even if login then fails. The login task reuses the same user and
						// password.
						pref.setDefaultAccount(user.getUname());
						new ServiceTask(this, "正在登陆...").execute(TASK_LOGIN);
					}  
				}
				break;
			case TASK_LOGIN:
				loginSuccessful();
				break;
			}			
		}
	}
	
	private void loginSuccessful()
	{
		//设置系统变量
		App.setUid(user.getUname());
		// The uid must be set first: getPref and getDB build their instances from App.getUid() on
		// first use, so they bind to this user's storage.
		pref = getPref();
		UIHelper.toast(this, "登陆成功！");
		//添加自己的Vcard
		try {
			User u = new User();
			u.setUname(App.getUid());
			// Fetches the user's own profile from the server and stores it in the local DB. Any
			// failure goes to handleException, and MainActivity is then not opened.
			u = xmpp.getUserInfo(u.getUname());
			DBApi db = getDB();
			db.addUser(u);
			toMainAct();
		} catch (Exception e) {
			handleException(e);
		}
	}
	
	private void toMainAct()
	{
		pref.setNotFirstGetRoster();
		pref.saveLoginInfo(new LoginInfo(user.getUname(), user.getPwd()));
		Intent coreService = new Intent(this, CoreService.class);
		startService(coreService);
		// Finishes every tracked activity, this one included, so MainActivity becomes the only
		// screen after the start below.
		for (Activity act : activityList)
		{
			act.finish();
		}
		Intent mainAct = new Intent(this, MainActivity.class);
		startActivity(mainAct);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		switch (checkedId)
		{
		case R.id.radiobutton1:
			sex = "male";
			break;
		case R.id.radiobutton2:
			sex = "female";
			break;
		}
	}
}
