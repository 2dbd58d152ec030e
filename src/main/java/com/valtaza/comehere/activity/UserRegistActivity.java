/*
 * Takes a phone number for registration from an on-screen keypad and requests an SMS verification
 * code. Keypad presses append digits to mobileNo, up to 11, and copy it into numberEdt. The text
 * watcher styles the register button and shows or hides the delete button. Register checks the
 * network, the input and the number format, then asks for confirmation. On confirm it requests a
 * new SMS, or goes straight to CheckVerifCodeActivity if the same number got a code within 60 s. A
 * successful request stores the send time and number for that check.
 */
package com.valtaza.comehere.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.AppException;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.json.JsonHead;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.util.PatternUtils;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

public class UserRegistActivity extends BaseActivity implements
		View.OnClickListener, View.OnLongClickListener, TextWatcher,
		ServiceTaskCallback {

	private Button backBtn; // 返回按钮
	private Button registBtn;
	private EditText numberEdt; // 号码输入框
	private Button cancelBtn;

	/**
	 * mobileNo is the number itself; numberEdt only mirrors it. The keypad, the delete button and
	 * the SMS request all use this buffer.
	 */
	private StringBuffer mobileNo = new StringBuffer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags are set before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_regist);
		initViews();
	}

	private void initViews() {
		numberEdt = (EditText) findViewById(R.id.edt_phone);
		numberEdt.addTextChangedListener(this);
		registBtn = (Button) findViewById(R.id.btn_regist);
		backBtn = (Button) findViewById(R.id.backBtn);
		cancelBtn = (Button) findViewById(R.id.btn_cancel);
		backBtn.setOnClickListener(this);
		registBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		cancelBtn.setOnLongClickListener(this);
		// Stays hidden until onTextChanged sees at least one character.
		cancelBtn.setVisibility(View.INVISIBLE);
		Typeface helFont = Typeface.createFromAsset(getAssets(),
				"fonts/HelveticaNeueLTPro-Th.otf");
		((TextView) findViewById(R.id.text_areacode)).setTypeface(helFont);
		numberEdt.setTypeface(helFont);
		// keyboardIds is a field initializer, so it is already filled when onCreate reaches this
		// loop.
		for (int id : keyboardIds) {
			findViewById(id).setOnClickListener(keyboardClickListener);
			((Button) findViewById(id)).setTypeface(helFont);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.common_left_in, R.anim.common_right_out);
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == registBtn) {
			verifyNumber();
		} else if (v == cancelBtn && mobileNo.length() > 0) {
			mobileNo.deleteCharAt(mobileNo.length() - 1);
			numberEdt.setText(mobileNo);
			numberEdt.setSelection(mobileNo.length());
		}
	}

	private void verifyNumber() {
		if (!Utils.isNetOK(this)) {
			UIHelper.toast(context, "没有可用网络");
		} else if (mobileNo == null || "".equals(mobileNo.toString())) {

		} else if (PatternUtils.isMobileNO(mobileNo.toString())) {
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setContentText(
					"将发送验证码短信到手机号:\n\t+86 "
							+ mobileNo, "确认", "取消");
			dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {
				@Override
				public void onDialogItemClick(Dialog dialog, int which) {
					switch (which) {
					case R.id.btnConfirm:
						PreferenceUtils pref = new PreferenceUtils(
								UserRegistActivity.this, null);
						long sendTime = pref.getSendCodeTime();
						// The elapsed time is in whole seconds. A new SMS is requested after more
						// than 60 s or for another number; otherwise the user goes straight to code
						// entry and uses the code already sent.
						int duration = (int) ((System.currentTimeMillis() - sendTime) / 1000);
						// Example: a code sent 45 s ago to the same number gives duration 45, so
						// no new SMS is sent; after 61 s a new one is requested.
						if (duration > 60 || !mobileNo.toString().equals(pref.getSendCodeMobile())) {
							new ServiceTask(UserRegistActivity.this,
									"正在发送...").execute();
						} else {
							Intent intent = new Intent(
									UserRegistActivity.this,
									CheckVerifCodeActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("mobileNum",
									UserRegistActivity.this.mobileNo.toString());
							intent.putExtras(bundle);
							startActivity(intent);
						}
						break;
					}
				}
			});
			dialog.show();
		} else {
			Toast.makeText(UserRegistActivity.this, "手机号格式不对", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	/*
	 * 数字键盘点击事件
	 */
	private int[] keyboardIds = { R.id.number0, R.id.number1, R.id.number2,
			R.id.number3, R.id.number4, R.id.number5, R.id.number6,
			R.id.number7, R.id.number8, R.id.number9, R.id.number_star,
			R.id.number_well };
	/**
	 * Input is capped at 11 digits, and presses after that are ignored. The star and well keys
	 * have no case, so they append nothing and only rewrite the same text.
	 */
	private View.OnClickListener keyboardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mobileNo.length() != 11) {
				switch (v.getId()) {
				case R.id.number1:
					mobileNo.append("1");
					break;
				case R.id.number2:
					mobileNo.append("2");
					break;
				case R.id.number3:
					mobileNo.append("3");
					break;
				case R.id.number4:
					mobileNo.append("4");
					break;
				case R.id.number5:
					mobileNo.append("5");
					break;
				case R.id.number6:
					mobileNo.append("6");
					break;
				case R.id.number7:
					mobileNo.append("7");
					break;
				case R.id.number8:
					mobileNo.append("8");
					break;
				case R.id.number9:
					mobileNo.append("9");
					break;
				case R.id.number0:
					mobileNo.append("0");
					break;
				}
				numberEdt.setText(mobileNo);
				numberEdt.setSelection(mobileNo.length());
			}
		}
	};

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The button looks ready only at exactly 11 characters; any other length gets the inactive
		// style.
		if (s.length() == 11) {
			registBtn.setBackgroundResource(R.drawable.btn_next_ok_bg);
			registBtn.setTextColor(Color.WHITE);
		} else {
			registBtn.setBackgroundResource(R.drawable.btn_next_unok_bg);
			registBtn.setTextColor(getResources().getColor(R.color.Typeface_green));
		}
		if (s.length() == 0) {
			cancelBtn.setVisibility(View.INVISIBLE);
		} else {
			cancelBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public Result doInBackground(Object value, int taskId) {
		Result result = new Result();
		try {
			// getSms's reply is read as a JsonHead in onPostExecute. Any failure is wrapped in an
			// AppException with error code 1.
			result.obj = getRest().getSms(mobileNo.toString());
			result.what = Result.RESULT;
		} catch (Exception e) {
			AppException ex = new AppException(e);
			ex.setErrorCode(1);
			ex.setErrorMsg("请求失败！");
			result.what = Result.EXCEPTION;
			result.obj = ex;
		}
		return result;
	}

	@Override
	public void onPostExecute(Result result, int taskId) {
		if (result.what == Result.EXCEPTION) {
			handleException((Exception)result.obj);
		} else {
			JsonHead head = (JsonHead) result.obj;
			// A false status toasts the server's message and stays on this screen. Success records
			// the time and number before moving to code entry.
			if (!head.getStatus()) {
				UIHelper.toast(this, head.getMsg());
			} else {
				PreferenceUtils pref = new PreferenceUtils(this, null);
				// These two values feed the 60-second resend check in verifyNumber.
				pref.setSendCodeTime(System.currentTimeMillis());
				pref.setSendCodeMobile(mobileNo.toString());
				Intent intent = new Intent(UserRegistActivity.this,
						CheckVerifCodeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("mobileNum", mobileNo.toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

}
