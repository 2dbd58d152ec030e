/*
 * General settings screen. Two checkbox rows mirror boolean preferences: receiver mode and
 * enter-to-send. The other rows open the chat background screen or the password screen, or ask for
 * confirmation before clearing all chat messages. onCreate fetches pref, then runs initViews, then
 * initValues. That order matters because initValues reads pref and writes to the checkboxes that
 * initViews looks up. Each toggle reads the stored value, inverts it, saves it and then updates
 * the checkbox, so the stored preference decides what is shown.
 */
package com.valtaza.comehere.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.util.PreferenceUtils;

public class SettingCommonActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * The checkboxes only display state; taps are handled on the enclosing RelativeLayout rows.
	 */
	private CheckBox rcverModeBtn, enterSendBtn;
	private RelativeLayout rcverModePref, enterSendPref, chatBgPref, clearChatPref;
	private View modifyPassword;
	private PreferenceUtils pref;
	private TextView titleText;
	private Button backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_common);
		pref = getPref();
		initViews();
		initValues();
	}

	private void initViews() {
		rcverModePref = (RelativeLayout) findViewById(R.id.pref_receiver_mode);
		enterSendPref = (RelativeLayout) findViewById(R.id.pref_enter_send);
		chatBgPref = (RelativeLayout) findViewById(R.id.pref_chat_bg);
		clearChatPref = (RelativeLayout) findViewById(R.id.pref_clear_chat);
		rcverModeBtn = (CheckBox) findViewById(R.id.checkbox1);
		enterSendBtn = (CheckBox) findViewById(R.id.checkbox2);
		modifyPassword = findViewById(R.id.modify_password);

		titleText = (TextView) this.findViewById(R.id.titleText);
		titleText.setText("通用");

		backBtn = (Button) this.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		rcverModePref.setOnClickListener(this);
		enterSendPref.setOnClickListener(this);
		chatBgPref.setOnClickListener(this);
		clearChatPref.setOnClickListener(this);
		modifyPassword.setOnClickListener(this);
	}

	private void initValues() {
		rcverModeBtn.setChecked(pref.getReceiverModeEnable());
		enterSendBtn.setChecked(pref.getEnterSendEnable());
	}

	@Override
	public void onClick(View v) {
		// Matches by reference against the views stored in initViews; a view that matches none of
		// them is ignored.
		if (v == rcverModePref)
			setRcverModeEnable();
		else if (v == enterSendPref)
			setEnterSendEnable();
		else if (v == chatBgPref)
			setChatBg();
		else if (v == clearChatPref)
			clearChatHistory();
		else if (v == modifyPassword)
			startActivity(new Intent(this, SetPasswordActivity.class));
		else if (v == backBtn)
			finish();

	}

	private void clearChatHistory() {
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setContentText("您确定要删除所有聊天记录吗？", "清空", "取消");
		// Only the confirm button clears the history; the dialog also reports Cancel.
		dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {

			@Override
			public void onDialogItemClick(Dialog d, int which) {

				// The stored chat messages are cleared only when the dialog reports
				// ConfirmDialog.OK.
				if (which == ConfirmDialog.OK) getDB().clearAllChatMsg();
			}
		});
		dialog.show();
	}

	private void setChatBg() {
		Intent intent = new Intent();
		intent.setClass(this, SetChatBgActivity.class);
		startActivity(intent);
	}

	private void setEnterSendEnable() {
		// Example: stored false becomes true, is saved, and the checkbox is then checked to match
		// the saved value.
		boolean enable = !pref.getEnterSendEnable();
		pref.setEnterSendEnable(enable);
		enterSendBtn.setChecked(enable);
	}

	private void setRcverModeEnable() {
		// Same invert, save, then show pattern as setEnterSendEnable, applied to receiver mode.
		boolean enable = !pref.getReceiverModeEnable();
		pref.setReceiverModeEnable(enable);
		rcverModeBtn.setChecked(enable);
	}

}
