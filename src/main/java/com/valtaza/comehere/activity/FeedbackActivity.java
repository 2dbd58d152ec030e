/*
 * Lets the user type feedback and submit it to the server. The confirm button starts grey and
 * unclickable, and the TextWatcher callbacks enable and recolor it only while the text box has
 * content. A click with the network up starts a ServiceTask whose doInBackground sends the text
 * with the current user id. onPostExecute then either passes the failure to handleException or
 * toasts the server's reply and closes the screen.
 */
package com.valtaza.comehere.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener,
		TextWatcher, ServiceTaskCallback {
	
	private EditText feedbackEditText;
	private Button backBtn;
	private Button confirmBtn;
	private TextView titleText;
	private String sendResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		feedbackEditText = (EditText) findViewById(R.id.feedbackEditText);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("意见反馈");
		backBtn = (Button) findViewById(R.id.backBtn);
		confirmBtn = (Button) findViewById(R.id.sureBtn);
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		feedbackEditText.addTextChangedListener(this);
		confirmBtn.setTextColor(getResources().getColor(R.color.text_gray));
		// Starts disabled to match the empty box; onTextChanged keeps the state in step from here
		// on.
		confirmBtn.setClickable(false);
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == confirmBtn) {
			if (!Utils.isNetOK(this)) {
				UIHelper.toast(context, "没有可用网络");
			} else {
				new ServiceTask(this, "正在提交...").execute();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any length above zero counts, so text made only of spaces also enables the button.
		if(s.length() > 0 ){
			confirmBtn.setTextColor(getResources().getColor(R.color.Typeface_green));
			confirmBtn.setClickable(true);
		}else{
			confirmBtn.setTextColor(getResources().getColor(R.color.text_gray));
			confirmBtn.setClickable(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public Result doInBackground(Object value, int taskId) {
		Result result = new Result();
		try {
			result.what = Result.RESULT;
			// The text is read here, inside the background step, rather than passed in as the task
			// value.
			result.obj = getRest().sendFeedback(App.getUid(), feedbackEditText.getText().toString());
		} catch (Exception e) {
			// EXCEPTION marks failure and obj then holds the exception for handleException.
			result.what = Result.EXCEPTION;
			result.obj = e;
		}
		return result;
	}

	@Override
	public void onPostExecute(Result result, int taskId) {
		if (result.what == Result.EXCEPTION)
			handleException((Exception) result.obj);
		else {
			// The reply is shown through toString, so whatever object the server call returns
			// becomes the toast text.
			UIHelper.toast(this, result.obj.toString());
			finish();
		}
	}
}
