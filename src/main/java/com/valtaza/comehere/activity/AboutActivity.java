/*
 * Shows the installed version name in brackets on an about screen. Clicks on the back button close
 * the screen, and the password, feedback and function-introduction rows each open their own
 * activity.
 */
package com.valtaza.comehere.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtaza.comehere.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private Button backBtn;
	private TextView versionNum, titleText;

	private View aboutPassword, aboutFeedback, aboutFunctionIntroduction;
	private TextView agreement;

	/**
	 * This one field is reused for each navigation.
	 */
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initView();
	}

	private void initView() {
		this.versionNum = (TextView) findViewById(R.id.version_number);
		this.titleText = (TextView) findViewById(R.id.titleText);
		this.aboutPassword = findViewById(R.id.aboutPassword);
		this.aboutFeedback = findViewById(R.id.aboutFeedback);
		this.aboutFunctionIntroduction = findViewById(R.id.aboutFunctionIntroduction);
		this.agreement = (TextView) findViewById(R.id.agreement);

		this.titleText.setText("关于");
		this.backBtn = (Button) findViewById(R.id.backBtn);
		this.backBtn.setOnClickListener(this);
		this.aboutPassword.setOnClickListener(this);
		this.aboutFeedback.setOnClickListener(this);
		this.aboutFunctionIntroduction.setOnClickListener(this);
		this.agreement.setOnClickListener(this);

		// If the package lookup fails, the version label keeps its layout text.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionNum.setText("(" + info.versionName + ")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Views are matched by identity against the fields set in initView.
	 */
	@Override
	public void onClick(View v) {
		if (v == this.backBtn) {

			finish();

		} else if (v == this.aboutPassword) {
			intent = new Intent(this, SetPasswordActivity.class);

			startActivity(intent);
		} else if (v == this.aboutFeedback) {
			intent = new Intent(this, FeedbackActivity.class);

			startActivity(intent);
		} else if (v == this.aboutFunctionIntroduction) {
			intent = new Intent(this, FunctionIntroduceActivity.class);

			startActivity(intent);
		}
	}
}
