/*
 * Lets the user edit their signature text, starting from the value passed in the "oldsign" extra.
 * The confirm button checks the network, copies the text into whatup and starts a ServiceTask. The
 * task calls back into this activity's doInBackground and then onPostExecute. The background step
 * sends uname and signature as JSON through getXmpp().setUserInfo. On success the new signature
 * goes back to the calling screen as the "whatup" result extra with RESULT_OK.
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

@SuppressLint("ResourceAsColor")
public class SetWhatsUpActivity extends BaseActivity implements android.view.View.OnClickListener,
		ServiceTaskCallback {
	private EditText changesignEdt;
	private Button sureBtn;
	private Button backBtn;
	private TextView titleText;
	/**
	 * Copied from the EditText in onClick before the task starts; doInBackground reads this field,
	 * not the view.
	 */
	private String whatup;
	private String oldWhatsup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_set_whatsup);

		changesignEdt = (EditText) this.findViewById(R.id.changesign_edt);
		oldWhatsup = getIntent().getStringExtra("oldsign").toString();
		changesignEdt.setText(oldWhatsup);
		// Places the cursor after the existing text so the user can keep typing at the end.
		changesignEdt.setSelection(oldWhatsup.length());

		titleText = (TextView) this.findViewById(R.id.titleText);
		titleText.setText("修改个性签名");

		sureBtn = (Button) this.findViewById(R.id.sureBtn);
		sureBtn.setOnClickListener(this);

		backBtn = (Button) this.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		// Only warns here; the screen stays open, and onClick checks the network again before
		// anything is sent.
		if (!Utils.isNetOK(this)) {
			UIHelper.toast(context, "没有可用网络");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		}
		if (v == sureBtn) {
			if (!Utils.isNetOK(this)) {
				UIHelper.toast(context, "没有可用网络");
			} else {
				whatup = changesignEdt.getText().toString();
				changesignEdt.setTextColor(getResources().getColor(R.color.text_gray));

				new ServiceTask(this, "提交中...").execute();
			}
		}
	}

	@Override
	public Result doInBackground(Object param, int taskId) {
		Result res = new Result();
		try {

			User user = new User();
			user.setUname(App.getUid());
			user.setSignature(whatup);

			JsonObject json = new JsonObject();
			json.addProperty("uname", user.getUname());
			json.addProperty("signature", whatup);

			getXmpp().setUserInfo(json.toString());
			res.obj = user;
			res.what = Result.RESULT;

		} catch (Exception e) {
			res.what = Result.EXCEPTION;
			res.obj = e;
		}

		return res;
	}

	@Override
	public void onPostExecute(final Result res, int taskId) {
		if (res.what == Result.EXCEPTION) {
			handleException((Exception) res.obj);
		} else {
			User user = (User) res.obj;

			Intent intent = new Intent();
			intent.putExtra("whatup", user.getSignature());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

}
