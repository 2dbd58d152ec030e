/*
 * Lets the user switch their gender between the values 1 and 0 and sends the change to the server
 * at once. The current value arrives as the "gender" intent extra. Each choice updates the check
 * marks and starts a ServiceTask, whose doInBackground sends a JSON profile update through XMPP.
 * onPostExecute then either returns the saved value to the caller as the result or shows the
 * error.
 */
package com.valtaza.comehere.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;

public class SetGenderActivity extends BaseActivity implements View.OnClickListener,
		ServiceTaskCallback {
	private Button backBtn;
	private View maleBtn;
	private View femaleBtn;
	private ImageView maleImg;
	private ImageView femaleImg;
	/**
	 * 1 is shown as male and any other value as female; the value sent is whatever this holds when
	 * the task runs.
	 */
	private int gender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_gender);
		gender = getIntent().getExtras().getInt("gender");
		initViews();
	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.backBtn);
		maleBtn = findViewById(R.id.maleBtn);
		femaleBtn = findViewById(R.id.femaleBtn);
		maleImg = (ImageView) findViewById(R.id.maleImg);
		femaleImg = (ImageView) findViewById(R.id.femaleImg);
		backBtn.setOnClickListener(this);
		maleBtn.setOnClickListener(this);
		femaleBtn.setOnClickListener(this);
		// Only one mark is made visible here; the other keeps its layout default.
		if (gender == 1) {
			maleImg.setVisibility(View.VISIBLE);
		} else {
			femaleImg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
			return;
		} else if (v == maleBtn) {
			gender = 1;
			maleImg.setVisibility(View.VISIBLE);
			femaleImg.setVisibility(View.INVISIBLE);
		} else if (v == femaleBtn) {
			gender = 0;
			femaleImg.setVisibility(View.VISIBLE);
			maleImg.setVisibility(View.INVISIBLE);
		}
		// Reached for both gender buttons, even when the value picked equals the current one.
		new ServiceTask(this, "提交中...").execute();
	}

	@Override
	public Result doInBackground(Object value, int taskId) {
		Result result = new Result();
		try {
			User user = new User();
			user.setUname(App.getUid());
			user.setSex(gender);
			// Only the uname and sex fields are sent in this update.
			JsonObject json = new JsonObject();
			json.addProperty("uname", user.getUname());
			json.addProperty("sex", gender);
			getXmpp().setUserInfo(json.toString());
			// The User carries the new value back to onPostExecute for the result intent.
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
		// EXCEPTION means obj holds the exception; RESULT means obj holds the User.
		if (result.what == Result.EXCEPTION) {
			handleException((Exception) result.obj);
		} else {
			User user = (User) result.obj;
			Intent intent = new Intent();
			intent.putExtra("gender", user.getSex());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
