/*
 * Changes the account password after three local checks on the confirm button. The old password
 * must equal the token in the saved login info, the new one must have at least 6 characters, and
 * both new-password fields must match. Only when all three pass and a network is available does a
 * ServiceTask send the new password through XMPP. On success the user is logged out and sent to
 * the login screen; any failure shows one generic toast.
 */
package com.valtaza.comehere.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaza.comehere.R;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.LoginInfo;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

public class SetPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView titleText;
	private Button backBtn;
	private EditText oldPwd, newPwd, sureNewPwd;
	private Button sureBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repwd);
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.sureButton:
			// The old password must match the one this login was saved with; the length rule and
			// the match check apply to the new password.
			LoginInfo info = getPref().getLoginInfo();
			// Missing login info counts as a wrong old password, and the null check comes first so
			// getToken is never called on null.
			if (info == null || !oldPwd.getText().toString().equals(info.getToken())) {
				Toast.makeText(this, "原密码错误,请重新输入",
						Toast.LENGTH_SHORT).show();
			} else if (newPwd.getText().toString().length() < 6) {
				// For example, a 5-character password is rejected here, while a 6-character one
				// moves on to the match check.
				Toast.makeText(this, "密码长度最低不得小于6位数,请重新输入",
						Toast.LENGTH_SHORT).show();
			} else if (!newPwd.getText().toString()
					.equals(sureNewPwd.getText().toString())) {
				Toast.makeText(this, "两次密码输入不一致,请重新输入",
						Toast.LENGTH_SHORT).show();
			} else {
				if (!Utils.isNetOK(this)) {
					UIHelper.toast(this, "没有可用网络");
					return;
				}
				// Read on the UI thread and captured as final, so the background step sends
				// exactly this value.
				final String pwd = newPwd.getText().toString();
				ServiceTask task = new ServiceTask(new ServiceTaskCallback() {

					@Override
					public void onPostExecute(Result result, int taskId) {
						// Every outcome other than RESULT, including EXCEPTION, gets the same
						// failure toast, and the exception itself is not shown.
						if (result.what == Result.RESULT) {
							UIHelper.toast(SetPasswordActivity.this, "密码修改成功,请重新登陆");
							logout();
							Intent intent = new Intent(
									SetPasswordActivity.this,
									LoginActivity.class);
							startActivity(intent);
						} else {
							UIHelper.toast(SetPasswordActivity.this, "密码修改失败！");
						}
					}

					@Override
					public Result doInBackground(Object value, int taskId) {
						Result result = new Result();
						try {
							// Only the new password goes to the server; the old one was checked
							// locally above.
							getXmpp().changeUserPwd(pwd);
							result.what = Result.RESULT;
						} catch (Exception e) {
							result.obj = e;
							result.what = Result.EXCEPTION;
						}
						return result;
					}
				});
				task.execute();
			}
			break;
		}
	}

	private void initView() {
		oldPwd = (EditText) findViewById(R.id.oldpwdEditText);
		newPwd = (EditText) findViewById(R.id.newpwdEditText);
		sureNewPwd = (EditText) findViewById(R.id.surepwdEditText);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("修改密码");
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		sureBtn = (Button) findViewById(R.id.sureButton);
		sureBtn.setOnClickListener(this);
	}
}
