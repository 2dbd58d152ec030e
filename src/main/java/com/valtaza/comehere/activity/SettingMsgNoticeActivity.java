/*
 * Notification settings screen. Three checkbox rows mirror the receive, voice and vibrate
 * preferences. A ringtone row opens the system ringtone picker and shows the chosen tone's title
 * in ringSummary. Voice and vibrate rows are shown only while receiving is on, and the ringtone
 * row only while receiving and voice are both on. Each toggle inverts the stored flag, saves it,
 * and updates its checkbox and any dependent rows. The picker's answer arrives in onActivityResult
 * under request code 0 and is stored as a URI string.
 */
package com.valtaza.comehere.activity;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.util.PreferenceUtils;

import java.io.File;

public class SettingMsgNoticeActivity extends BaseActivity implements
		View.OnClickListener {

	PreferenceUtils preferenceUtil;

	private String strNotificationFolder = Environment
			.getExternalStorageDirectory().getPath() + "music/notifications"; // 通知音文件夹
	CheckBox receiveBtn, voiceBtn, vibraBtn;
	RelativeLayout receiveMsgPref, voicePref, vibraPref, ringPref;
	TextView ringSummary;
	private Button backBtn;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_msg);
		preferenceUtil = getPref();
		initViews();
		initValues();
	}

	private void initViews() {
		receiveMsgPref = (RelativeLayout) findViewById(R.id.pref_receive);
		voicePref = (RelativeLayout) findViewById(R.id.pref_voice);
		vibraPref = (RelativeLayout) findViewById(R.id.pref_vibra);
		ringPref = (RelativeLayout) findViewById(R.id.pref_ringtone);
		// The summary text is looked up by the framework id android.R.id.summary inside this
		// layout, not by an app id.
		ringSummary = (TextView) findViewById(android.R.id.summary);
		receiveBtn = (CheckBox) findViewById(R.id.checkbox1);
		voiceBtn = (CheckBox) findViewById(R.id.checkbox2);
		vibraBtn = (CheckBox) findViewById(R.id.checkbox3);

		titleText = (TextView) this.findViewById(R.id.titleText);
		titleText.setText("消息提醒");

		backBtn = (Button) this.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		receiveMsgPref.setOnClickListener(this);
		voicePref.setOnClickListener(this);
		vibraPref.setOnClickListener(this);
		ringPref.setOnClickListener(this);
	}

	/**
	 * Applies the same visibility rules the toggles use. For example, receive=false hides all
	 * three dependent rows whatever the voice flag holds.
	 */
	private void initValues() {
		boolean receiveMsgEnable = preferenceUtil.getReceiveEnable();
		boolean voiceEnable = preferenceUtil.getVoiceEnable();
		boolean vibraEnable = preferenceUtil.getVibraEnable();

		receiveBtn.setChecked(receiveMsgEnable);
		voiceBtn.setChecked(voiceEnable);
		vibraBtn.setChecked(vibraEnable);
		voicePref.setVisibility(receiveMsgEnable ? View.VISIBLE : View.GONE);
		vibraPref.setVisibility(receiveMsgEnable ? View.VISIBLE : View.GONE);
		ringPref.setVisibility(receiveMsgEnable && voiceEnable ? View.VISIBLE
				: View.GONE);

		setRingtoneSummary();
	}

	@Override
	public void onClick(View v) {
		if (v == receiveMsgPref) {
			setReceiveEnable();
		} else if (v == voicePref) {
			setVoiceEnable();
		} else if (v == vibraPref) {
			setVibraEnable();
		} else if (v == ringPref) {
			setRingtone();
		} else if (v == backBtn) {
			finish();
		}
	}

	private void setReceiveEnable() {
		boolean receiveMsgEnable = !preferenceUtil.getReceiveEnable();
		preferenceUtil.setReceiveEnable(receiveMsgEnable);
		receiveBtn.setChecked(receiveMsgEnable);
		voicePref.setVisibility(receiveMsgEnable ? View.VISIBLE : View.GONE);
		vibraPref.setVisibility(receiveMsgEnable ? View.VISIBLE : View.GONE);
		// Rereads the stored voice flag, so turning receive back on shows the ringtone row again
		// only if voice is still on.
		ringPref.setVisibility(receiveMsgEnable && preferenceUtil.getVoiceEnable()
				? View.VISIBLE : View.GONE);
	}

	private void setVoiceEnable() {
		boolean voiceEnable = !preferenceUtil.getVoiceEnable();
		preferenceUtil.setVoiceEnable(voiceEnable);
		voiceBtn.setChecked(voiceEnable);
		// The voice row is GONE, and so can't be tapped, while receive is off. So here the voice
		// flag alone decides the ringtone row.
		ringPref.setVisibility(voiceEnable ? View.VISIBLE : View.GONE);
	}

	private void setVibraEnable() {
		boolean vibraEnable = !preferenceUtil.getVibraEnable();
		preferenceUtil.setVibraEnable(vibraEnable);
		vibraBtn.setChecked(vibraEnable);
	}

	@SuppressWarnings("deprecation")
	private void setRingtone() {
		// Request code 0 must match the check in onActivityResult. The stored URI is passed as the
		// current selection, and the picker offers a default entry but no silent entry.
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "设置通知铃声");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
				Uri.parse(preferenceUtil.getRingtone()));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
				Uri.parse(preferenceUtil.getRingtone()));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		startActivityForResult(intent, 0);
	}

	@SuppressWarnings("deprecation")
	private void setRingtoneSummary() {
		// Parses the stored URI string, asks RingtoneManager for that ringtone, and shows its
		// title as the row summary.
		Uri currentUri = Uri.parse(preferenceUtil.getRingtone());
		Ringtone ring = RingtoneManager.getRingtone(this, currentUri);
		ringSummary.setText(ring.getTitle(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker gives a code other than RESULT_OK, and a null picked URI is skipped.
		// In both cases the stored ringtone and summary stay as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				Uri pickedUri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (pickedUri != null) {
					preferenceUtil.setRingtone((pickedUri).toString());
					setRingtoneSummary();
				}
			}
		}
	}

	/**
	 * Returns true when the folder already exists or mkdirs creates it, and false when creation
	 * fails.
	 */
	private boolean bFolder(String strFolder) {
		File f = new File(strFolder);
		boolean btmp;
		if (!f.exists()) {
			if (f.mkdirs()) {
				btmp = true;
			} else
				btmp = false;
		} else
			btmp = true;

		return btmp;
	}
}
