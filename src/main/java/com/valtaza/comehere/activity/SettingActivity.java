/*
 * Settings hub screen. initView sets this activity as click listener on the six preference rows
 * and the back button. onClick maps each view id to a sub-screen, or shows an ExitServerDialog.
 * That dialog is created on first use and then reused. The dialog reports the chosen button
 * through onDialogItemClick: exit calls exitApp, and logout calls logout and then relaunches the
 * app's launch activity. onDestroy dismisses the dialog if one was created.
 */
package com.valtaza.comehere.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ExitServerDialog;

@SuppressLint("ShowToast")
public class SettingActivity extends BaseActivity implements View.OnClickListener,
		BaseDialog.OnDialogItemClick {
	private TextView titleText;
	/**
	 * Null until the exit row is first tapped; after that the same instance is shown again.
	 */
	private ExitServerDialog exitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting);
		initView();
	}

	private void initView() {
		titleText = (TextView) this.findViewById(R.id.titleText);
		titleText.setText("设置");

		// Each id must exist in activity_setting, since findViewById returns null for a missing id
		// and the listener call would then throw.
		int[] ids = { R.id.pref_msg_notice, R.id.pref_privacy,
				R.id.pref_common, R.id.pref_about, R.id.pref_latest_version,
				R.id.pref_exit, R.id.backBtn };

		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.pref_msg_notice:
			startActivity(new Intent(this, SettingMsgNoticeActivity.class));
			break;
		case R.id.pref_privacy:
			startActivity(new Intent(this, SettingPrivacyActivity.class));
			break;
		case R.id.pref_common:
			startActivity(new Intent(this, SettingCommonActivity.class));
			break;
		case R.id.pref_latest_version:
			startActivity(new Intent(this, DownNewVersionActivity.class));
			break;
		case R.id.pref_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.pref_exit:
			// The listener is attached only once, when the dialog is created.
			if (exitDialog == null) {
				exitDialog = new ExitServerDialog(this);
				exitDialog.setOnDialogItemClick(this);
			}
			exitDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDialogItemClick(Dialog d, int which) {
		switch (which) {
		case R.id.exit:
			exitApp();
			break;
		case R.id.logout:
			logout();
			// After logout, starts the package's launch activity. If it is already in the task,
			// FLAG_ACTIVITY_CLEAR_TOP removes the activities above it.
			Intent i = getPackageManager().getLaunchIntentForPackage(
					getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing here keeps a showing dialog from outliving the destroyed activity's window.
		if (exitDialog != null) {
			exitDialog.dismiss();
		}
	}

}
