/*
 * Wraps two SharedPreferences files behind typed getters and setters. App-wide values (first
 * launch, default account, auto login, saved login, code-send time and mobile) live in the default
 * file; per-account values live in a file named after the account. Every write is committed
 * synchronously. Several keys are an id followed by a fixed suffix, giving each chat or contact
 * its own entry, and points are stored as a latitude and longitude joined by a space.
 */
package com.valtaza.comehere.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.amap.api.maps.model.LatLng;
import com.valtaza.comehere.bean.LoginInfo;

public class PreferenceUtils {

	private SharedPreferences prefApp;
	private SharedPreferences prefUser;

	public PreferenceUtils(Context context, String account) {
		prefApp = PreferenceManager.getDefaultSharedPreferences(context);
		// prefUser is assigned only for a non-null account, so an instance built without one
		// supports only the app-wide methods.
		if (account != null) {
			prefUser = context.getSharedPreferences(account, Context.MODE_PRIVATE);
		}
	}
	
	private static final String IS_FIRST_LUNCH_APP = "isFirstLunch";
	public boolean isFirstLunch() {
		// True until setNotFirstLunch has committed false.
		return prefApp.getBoolean(IS_FIRST_LUNCH_APP, true);
	}
	public void setNotFirstLunch() {
		prefApp.edit().putBoolean(IS_FIRST_LUNCH_APP, false).commit();
	}
	
	private static final String IS_FIRST_GET_ROSTER = "isFirstGetRoster";
	public boolean isFirstGetRoster() {
		// Tracked per account, unlike the app-wide first-launch flag.
		return prefUser.getBoolean(IS_FIRST_GET_ROSTER, true);
	}
	public void setNotFirstGetRoster() {
		prefUser.edit().putBoolean(IS_FIRST_GET_ROSTER, false).commit();
	}
	
	private static final String ACCOUNT = "account";
	public void setDefaultAccount(String account) {
		prefApp.edit().putString(ACCOUNT, account).commit();
	}
	public String getDefaultAccount() {
		// Returns an empty string, not null, when no default account was saved.
		return prefApp.getString(ACCOUNT, "");
	}
	
	private static final String AUTO_LOGIN = "autoLogin";
	public boolean isAutoLogin() {
		// On unless it has been explicitly turned off.
		return prefApp.getBoolean(AUTO_LOGIN, true);
	}
	public void setAutoLogin(boolean autoLogin) {
		prefApp.edit().putBoolean(AUTO_LOGIN, autoLogin).commit();
	}
	
	private static final String USERID = "userid";
	private static final String TOKEN = "token";
	/**
	 * Returns null unless both the user id and the stored token are present and non-empty. The
	 * token is kept in the form produced by SecurityUtils.desEncrypt and passed through desDecrypt
	 * here.
	 */
	public LoginInfo getLoginInfo() {
		String account = prefApp.getString(USERID, null);
		String token = prefApp.getString(TOKEN, null);
		LoginInfo info = null;
		if (account != null && token != null && !"".equals(account) && !"".equals(token)) {
			String decryptToken = SecurityUtils.desDecrypt(token);
			info = new LoginInfo(account, decryptToken);
		}
		return info;
	}
	public void saveLoginInfo(LoginInfo info) {
		String account = info.getUid();
		// The token goes through desEncrypt before storage. The id and the token are written in
		// two separate commits.
		String encryptToken = SecurityUtils.desEncrypt(info.getToken());
		prefApp.edit().putString(USERID, account).commit();
		prefApp.edit().putString(TOKEN, encryptToken).commit();
	}
	public void clearLoginInfo() {
		// Putting null through the editor removes the key, so getLoginInfo then returns null.
		prefApp.edit().putString(USERID, null).commit();
		prefApp.edit().putString(TOKEN, null).commit();
	}

	private static final String PREF_RECEIVE_MSG = "receiveEnable";
	/**
	 * Receiving, sound and vibration notices all default to on; receiver-mode playback and
	 * Enter-to-send default to off.
	 */
	public void setReceiveEnable(boolean enable) {
		prefUser.edit().putBoolean(PREF_RECEIVE_MSG, enable).commit();
	}
	public boolean getReceiveEnable() {
		return prefUser.getBoolean(PREF_RECEIVE_MSG, true);
	}
	
	private static final String PREF_VOICE_NOTICE = "voiceNotice";
	public void setVoiceEnable(boolean enable) {
		prefUser.edit().putBoolean(PREF_VOICE_NOTICE, enable).commit();
	}
	public boolean getVoiceEnable() {
		return prefUser.getBoolean(PREF_VOICE_NOTICE, true);
	}
	
	private static final String PREF_VIBRA_NOTICE = "vibraNotice";
	public void setVibraEnable(boolean enable) {
		prefUser.edit().putBoolean(PREF_VIBRA_NOTICE, enable).commit();
	}
	public boolean getVibraEnable() {
		return prefUser.getBoolean(PREF_VIBRA_NOTICE, true);
	}

	private static final String PREF_RINGTONE = "ringtone";
	public void setRingtone(String ringtoneStr) {
		prefUser.edit().putString(PREF_RINGTONE, ringtoneStr).commit();
	}
	public String getRingtone() {
		// When unset, falls back to the system default notification sound URI as a string.
		return prefUser.getString(PREF_RINGTONE, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}
	
	private static final String PREF_RECEIVER_PLAY = "useReceiverPlay";
	public void setReceiverModeEnable(boolean enable) {
		prefUser.edit().putBoolean(PREF_RECEIVER_PLAY, enable).commit();
	}
	public boolean getReceiverModeEnable() {
		return prefUser.getBoolean(PREF_RECEIVER_PLAY, false);
	}
	
	private static final String PREF_ENTER_SEND = "sendByEnterkey";
	public void setEnterSendEnable(boolean enable) {
		prefUser.edit().putBoolean(PREF_ENTER_SEND, enable).commit();
	}
	public boolean getEnterSendEnable() {
		return prefUser.getBoolean(PREF_ENTER_SEND, false);
	}
	
	private static final String PREF_CHAT_BACKGROUND = "chatBackground";
	public void setChatBackground(int index) {
		prefUser.edit().putInt(PREF_CHAT_BACKGROUND, index).commit();
	}
	/**
	 * The caller supplies the index returned when no background has been chosen.
	 */
	public int getChatBackground(int defValue) {
		return prefUser.getInt(PREF_CHAT_BACKGROUND, defValue);
	}

	private static final String PREF_NEED_VERIFY = "needVerify";
	/**
	 * Verification defaults to off and searchability to on.
	 */
	public void setNeedVerifyEnable(boolean enable) {
		prefUser.edit().putBoolean(PREF_NEED_VERIFY, enable).commit();
	}
	public boolean getNeedVerifyEnable() {
		return prefUser.getBoolean(PREF_NEED_VERIFY, false);
	}
	
	private static final String PREF_SEARCHABLE = "searchable";
	public void setSearchable(boolean enable) {
		prefUser.edit().putBoolean(PREF_SEARCHABLE, enable).commit();
	}
	public boolean getSearchable() {
		return prefUser.getBoolean(PREF_SEARCHABLE, true);
	}
	
	/**
	 * Per-contact keys are the contact id followed by the suffix; for example, id 42 gives the key
	 * 42_setTop.
	 */
	private static final String PREF_SET_TOP = "_setTop";
	@Deprecated
	public void setTop(String toid, boolean istop) {
		prefUser.edit().putBoolean(toid + PREF_SET_TOP, istop).commit();
	}
	@Deprecated
	public boolean isTop(String toid) {
		return prefUser.getBoolean(toid + PREF_SET_TOP, false);
	}
	
	private static final String PREF_NEW_MSG = "_newMsg";
	/**
	 * Per-contact switch that reads as on until it is set.
	 */
	public void setNewMsgEnable(String toid, boolean enable) {
		prefUser.edit().putBoolean(toid + PREF_NEW_MSG, enable).commit();
	}
	public boolean getNewMsgEnable(String toid) {
		return prefUser.getBoolean(toid + PREF_NEW_MSG, true);
	}
	
	private static final String PREF_CURRENT_CHAT_BG = "_chatBg";
	public void setCurrentChatBg(String toid, int index) {
		prefUser.edit().putInt(toid + PREF_CURRENT_CHAT_BG, index).commit();
	}
	public int getCurrentChatBg(String toid, int defaultValue) {
		return prefUser.getInt(toid + PREF_CURRENT_CHAT_BG, defaultValue);
	}
	
	private static final String PREF_HAS_COMEHERE_INVITE = "_hasComehereInvite";
	/**
	 * Keyed by the oper string plus the suffix; false until set.
	 */
	public void setComehereInvite(String oper, boolean hasInvite) {
		prefUser.edit().putBoolean(oper + PREF_HAS_COMEHERE_INVITE, hasInvite).commit();
	}
	public boolean hasComehereInvite(String oper) {
		return prefUser.getBoolean(oper + PREF_HAS_COMEHERE_INVITE, false);
	}
	
	private static final String PREF_SELF_LOCATION = "selfLocation";
	public void setSelfLocation(LatLng latlng){
		// Written as latitude, one space, then longitude; for example, (22.5, 113.9) becomes "22.5
		// 113.9".
		prefUser.edit().putString(PREF_SELF_LOCATION, latlng.latitude + " " + latlng.longitude).commit();
	}
	public LatLng getSelfLocation(){
		String latlng = prefUser.getString(PREF_SELF_LOCATION, null);
		LatLng result = null;
		if(latlng != null)
		{
			// points[0] is the latitude and points[1] the longitude, matching the write order.
			// With nothing stored, the method returns null.
			String[] points = latlng.split(" ");
			result = new LatLng(Double.parseDouble(points[0]), Double.parseDouble(points[1]));
		}
		return result;
	}
	
	private static final String PREF_INTEREST_POINT = "_interestPoint";
	public void setInterestPoint(String cid, LatLng point) {
		if (null == point)
			prefUser.edit().putString(cid + PREF_INTEREST_POINT, "").commit();
		else
			prefUser.edit().putString(cid + PREF_INTEREST_POINT, point.latitude + " " + point.longitude).commit();
	}
	public LatLng getInterestPoint(String cid) {
		String interest = prefUser.getString(cid + PREF_INTEREST_POINT, null);
		LatLng result = null;
		// Null and empty both mean no point, so a value cleared with setInterestPoint(cid, null)
		// reads back as null.
		if (null != interest && !interest.equals("")) {
			String[] points = interest.split(" ");
			result = new LatLng(Double.parseDouble(points[0]), Double.parseDouble(points[1]));
		}
		return result;
	}

	private static final String PREF_NEW_SUBSCRIBE = "newSubscribe";
	public void setNewSubscribe(boolean hasNewSubscribe) {
		prefUser.edit().putBoolean(PREF_NEW_SUBSCRIBE, hasNewSubscribe).commit();
	}
	public boolean hasNewSubscribe() {
		return prefUser.getBoolean(PREF_NEW_SUBSCRIBE, false);
	}
	
	private static final String PREF_SEND_CODE_TIME = "sendCodeTime";
	public void setSendCodeTime(long time) {
		// Stored in the app-wide file rather than per account; reads 0 when it was never set.
		prefApp.edit().putLong(PREF_SEND_CODE_TIME, time).commit();
	}
	public long getSendCodeTime() {
		return prefApp.getLong(PREF_SEND_CODE_TIME, 0);
	}
	private static final String PREF_SEND_CODE_MOBILE = "sendCodeMobile";
	public void setSendCodeMobile(String mobile) {
		prefApp.edit().putString(PREF_SEND_CODE_MOBILE, mobile).commit();
	}
	public String getSendCodeMobile() {
		// Kept app-wide like the send time; null when never set.
		return prefApp.getString(PREF_SEND_CODE_MOBILE, null);
	}
	
	private static final String IS_NO_LOCAL_DATA = "isNoLocalData";
	public boolean isNoLocalData() {
		// True until setNoLocalData(false) is committed for this account.
		return prefUser.getBoolean(IS_NO_LOCAL_DATA, true);
	}
	public void setNoLocalData(boolean b){
		prefUser.edit().putBoolean(IS_NO_LOCAL_DATA, b).commit();
	}
	
	private static final String PREF_NEAR_MODE = "nearMode";
	public void setNearMode(String type) {
		prefUser.edit().putString(PREF_NEAR_MODE, type).commit();
	}
	public String getNearMode(String defaultType) {
		// The caller's default is returned when no mode was saved.
		return prefUser.getString(PREF_NEAR_MODE, defaultType);
	}
	
	private static final String PREF_CHAT_IS_SPEAK_INPUT= "_speakInput";
	public void setIfSpeakInput(String uid, boolean isSpeak) {
		// Keyed per uid with the _speakInput suffix; reads false until set.
		prefUser.edit().putBoolean(uid + PREF_CHAT_IS_SPEAK_INPUT, isSpeak).commit();
	}
	public boolean isSpeakInput(String uid) {
		return prefUser.getBoolean(uid + PREF_CHAT_IS_SPEAK_INPUT, false);
	}
	
}
