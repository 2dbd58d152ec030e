/*
 * Edits the user's display nickname. The field starts prefilled with the "oldname" extra. The
 * confirm button checks the network, copies the text into nick and runs a ServiceTask whose
 * background step sends a JSON profile update through XMPP. On success onPostExecute hands the new
 * nick back as the activity result and closes; on failure it shows the error.
 */
package com.valtaza.comehere.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.xmpp.XmppApi;

@SuppressLint("ResourceAsColor")
public class SetNickActivity extends BaseActivity implements View.OnClickListener,
		ServiceTaskCallback {
	private TextView titleText;
	private EditText renameEdt;
	private Button backBtn;
	/**
	 * Copied from the field on the UI thread before the task starts, so doInBackground reads a
	 * fixed string instead of the view.
	 */
	private String nick;

	private XmppApi xmpp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rename);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("更改昵称");
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		sureBtn = (Button) findViewById(R.id.sureBtn);
		sureBtn.setOnClickListener(this);
		renameEdt = (EditText) findViewById(R.id.rename_edt);
		String oldNick = getIntent().getStringExtra("oldname").toString();
		renameEdt.setText(oldNick);
		renameEdt.setTextColor(getResources().getColor(R.color.text_gray));
		// Puts the cursor after the old text, so typing continues from the end.
		renameEdt.setSelection(oldNick.length());
		xmpp = getXmpp();
	}

	private Button sureBtn;

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == sureBtn) {
			// Without a network no task is started and the screen stays open.
			if (!Utils.isNetOK(this)) {
				UIHelper.toast(context, "没有可用网络");
				return;
			} else {
				nick = renameEdt.getText().toString();
				new ServiceTask(this, "提交中...").execute();
			}
		}
	}

	@Override
	public Result doInBackground(Object value, int taskId) {
		Result result = new Result();
		try {
			User user = new User();
			user.setUname(App.getUid());
			user.setNick(nick);
			JsonObject json = new JsonObject();
			json.addProperty("uname", user.getUname());
			// Only uname and nick are sent, so no other profile field is part of this request.
			json.addProperty("nick", nick);
			getXmpp().setUserInfo(json.toString());
			result.obj = user;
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
			handleException((Exception) result.obj);
		} else {
			User user = (User) result.obj;
			Intent intent = new Intent();
			intent.putExtra("nick", user.getNick());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
