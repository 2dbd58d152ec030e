/*
 * Shows a static feature-introduction page whose text lives entirely in the layout; code only sets
 * the title and closes the screen when the back button is tapped.
 */
package com.valtaza.comehere.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtaza.comehere.R;

/**
 * 功能介绍：静态页面，内容写在布局里。
 */
public class FunctionIntroduceActivity extends BaseActivity implements View.OnClickListener {
	private Button backBtn;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function_introduce);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("功能介绍");
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Compares by reference against the stored back button, so clicks from any other view do
		// nothing.
		if (v == backBtn) {
			finish();
		}
	}
}
