/*
 * Base Android service that gives subclasses lazily created access to the database, REST client,
 * XMPP client and preferences, and keeps Smack initialised for its lifetime. onCreate sets up
 * SmackAndroid and onDestroy releases it, so subclasses overriding either must call super.
 * createChatMsg builds an outgoing message of the matching subclass, stamped with the current chat
 * id, user id and time.
 */
package com.valtaza.comehere.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.ExceptionHandler;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.chatmsg.CoordinateChatMsg;
import com.valtaza.comehere.bean.chatmsg.ImageChatMsg;
import com.valtaza.comehere.bean.chatmsg.NotificationChatMsg;
import com.valtaza.comehere.bean.chatmsg.SoundChatMsg;
import com.valtaza.comehere.bean.chatmsg.TextChatMsg;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.rest.Rest;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.xmpp.XmppApi;
import com.valtaza.comehere.xmpp.XmppApiImpl;

import org.jivesoftware.smack.SmackAndroid;

public class BaseService extends Service {

	protected final String TAG = getClass().getSimpleName();

	private DBApi db;
	private Rest rest;
	private XmppApi xmpp;
	private PreferenceUtils pref;
	private SmackAndroid asmack;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service runs only when started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		asmack = SmackAndroid.init(this);
	}
	
	/**
	 * Created on first call with App's uid at that moment; later calls reuse this instance even if
	 * the uid changes. getPref follows the same rule.
	 */
	protected DBApi getDB() {
		if (db == null) {
			db = new DBApiImpl(this, App.getUid());
		}
		return db;
	}

	protected Rest getRest() {
		if (rest == null) {
			rest = new RestImpl();
		}
		return rest;
	}
	
	protected XmppApi getXmpp() {
		if (xmpp == null) {
			xmpp = new XmppApiImpl();
		}
		return xmpp;
	}
	
	protected PreferenceUtils getPref() {
		if (pref == null) {
			pref = new PreferenceUtils(this, App.getUid());
		}
		return pref;
	}
	
	
	protected void handleException(Exception e) {
		// Routes every failure to the shared ExceptionHandler, with this service as context.
		ExceptionHandler.INSTANCE.handle(this, e);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (asmack != null) {
			// Releases the Smack resources that onCreate set up.
			asmack.onDestroy();
		}
	}

	/**
	 * The bodyType picks the subclass; for example, ChatMsg.BodyType.IMAGE yields an ImageChatMsg
	 * with cid and uname taken from App, time set in milliseconds since the epoch, and bodyType
	 * stored back on the message.
	 */
	protected ChatMsg createChatMsg(int bodyType) {
		ChatMsg chatMsg = null;
		switch (bodyType) {
		case ChatMsg.BodyType.TEXT:
		    chatMsg = new TextChatMsg();
			break;
		case ChatMsg.BodyType.IMAGE:
		    chatMsg = new ImageChatMsg();
			break;
		case ChatMsg.BodyType.SOUND:
		    chatMsg = new SoundChatMsg();
			break;
		case ChatMsg.BodyType.COORDINATE:
		    chatMsg = new CoordinateChatMsg();
			break;
		case ChatMsg.BodyType.NOTIFICATION:
		    chatMsg = new NotificationChatMsg();
	        break;
		default:
			break;
		}
		chatMsg.setCid(App.getChattingId());
		chatMsg.setUname(App.getUid());
		chatMsg.setTime(System.currentTimeMillis());
		chatMsg.setBodyType(bodyType);
		return chatMsg;
	}
	
}
