/*
 * Privacy settings screen with two checkbox rows mirroring the need-verify and searchable
 * preferences. onCreate fetches the preferences, then runs initViews and then initValues, which
 * loads both checkboxes from the stored flags. Tapping a row inverts the stored flag, saves it and
 * checks or unchecks the box to match. The back button just finishes.
 */
package com.valtaza.comehere.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.util.PreferenceUtils;

public class SettingPrivacyActivity extends BaseActivity implements
		View.OnClickListener {

	PreferenceUtils preferenceUtil;
	/**
	 * These checkboxes only display state; taps land on the RelativeLayout rows needVerifyPref and
	 * searchablePref.
	 */
	CheckBox needVerifyBtn, searchableBtn;
	RelativeLayout needVerifyPref, searchablePref;
	private TextView titleText;
	private Button backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_privacy);
		// Must be assigned before initValues, which reads both flags through it.
		preferenceUtil = getPref();
		initViews();
		initValues();
	}

	private void initViews() {
		needVerifyPref = (RelativeLayout) findViewById(R.id.pref_need_verify);
		searchablePref = (RelativeLayout) findViewById(R.id.pref_searchable);
		needVerifyBtn = (CheckBox) findViewById(R.id.checkbox1);
		searchableBtn = (CheckBox) findViewById(R.id.checkbox2);
		
		titleText = (TextView) this.findViewById(R.id.titleText);
		titleText.setText("隐私");
		
		backBtn = (Button) this.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		needVerifyPref.setOnClickListener(this);
		searchablePref.setOnClickListener(this);
		
	}

	private void initValues() {
		needVerifyBtn.setChecked(preferenceUtil.getNeedVerifyEnable());
		searchableBtn.setChecked(preferenceUtil.getSearchable());
	}

	@Override
	public void onClick(View v) {
		if (v == needVerifyPref) {
			setNeedVerifyEnable();
		} else if (v == searchablePref) {
			setSearchableEnable();
		} else if (v == backBtn) {
			finish();
		}
	}

	private void setSearchableEnable() {
		// Example: stored true becomes false, is saved, and the checkbox is cleared, so it always
		// follows the saved value.
		boolean enable = !preferenceUtil.getSearchable();
		preferenceUtil.setSearchable(enable);
		searchableBtn.setChecked(enable);
	}

	private void setNeedVerifyEnable() {
		boolean enable = !preferenceUtil.getNeedVerifyEnable();
		preferenceUtil.setNeedVerifyEnable(enable);
		needVerifyBtn.setChecked(enable);
	}
}
