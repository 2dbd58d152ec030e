/*
 * A background service that opens the XMPP connection off the main thread, then registers itself
 * to receive group invitations and every packet on that connection. Normal-type messages carry
 * JSON push data that updates rooms, room members, users and friend requests in the local
 * database. Other messages become typed chat messages that are stored, broadcast, and shown as a
 * notification when their conversation is not open. Live map events (coordinates, come-here,
 * interest points) are only broadcast, and only while their conversation is on screen. Background
 * work runs through ServiceTask by task id, and results return through onPostExecute or the
 * Handler.
 */
package com.valtaza.comehere.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.gson.Gson;
import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.ChatActivity;
import com.valtaza.comehere.activity.RecipientMsgActivity;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.Chatroom;
import com.valtaza.comehere.bean.ChatroomMember;
import com.valtaza.comehere.bean.NewFriend;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.bean.chatmsg.CoordinateChatMsg;
import com.valtaza.comehere.bean.chatmsg.ImageChatMsg;
import com.valtaza.comehere.bean.chatmsg.LocationChatMsg;
import com.valtaza.comehere.bean.chatmsg.NotificationChatMsg;
import com.valtaza.comehere.bean.chatmsg.SoundChatMsg;
import com.valtaza.comehere.bean.chatmsg.TextChatMsg;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.util.EmojiUtil;
import com.valtaza.comehere.util.FileUtils;
import com.valtaza.comehere.util.HttpUtils;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.util.SecurityUtils;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.xmpp.XmppApi;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;

public class CoreService extends BaseService implements ServiceTaskCallback,
		PacketListener, InvitationListener, Handler.Callback {

	/**
	 * Task ids passed to ServiceTask and switched on in doInBackground and onPostExecute;
	 * onPostExecute has no case for DOWN_TASK, so a finished download is reported only through the
	 * handler.
	 */
	private static final int CONN_TASK = 1;
	private static final int DOWN_TASK = 3;
	private Gson gson = new Gson();

	/**
	 * Set true right after a notification is posted and reset by a timer 500 ms later; while true,
	 * sendChatNotification does nothing, though the message is still stored and broadcast.
	 */
	private boolean isSleeping;// 正在发出通知?

	/**
	 * Built in onCreate with this service as callback, so handleMessage runs on the thread that
	 * created the service rather than on a download thread.
	 */
	private Handler handler;
	private PreferenceUtils pref;
	private DBApi db;
	private XmppApi xmpp;
	private XMPPConnection conn;

	@Override
	public IBinder onBind(Intent intent) {

		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		pref = getPref();
		xmpp = getXmpp();
		db = getDB();
		// Must exist before any download finishes, because downloadFile posts its result through
		// it.
		handler = new Handler(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request runs a new connect task in the background, where the connection is
		// fetched and the listeners are registered.
		new ServiceTask(this).execute(CONN_TASK);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public Result doInBackground(Object value, int taskId) {
		Result result = new Result();
		switch (taskId) {
		case CONN_TASK: {
			try {
				// The connection is fetched first because both listeners below attach to it; a
				// null packet filter lets every packet reach processPacket.
				conn = xmpp.getConnection();
				MultiUserChat.addInvitationListener(conn, this);
				conn.addPacketListener(this, null);
				result.what = Result.RESULT;
			} catch (Exception e) {
				// The exception travels in result.obj to onPostExecute, which hands it to
				// handleException.
				result.what = Result.EXCEPTION;
				result.obj = e;
			}
			break;
		}

		case DOWN_TASK: {
			// downloadFile casts this value to SoundChatMsg to read its url. The result is always
			// RESULT because downloadFile catches its own IOException.
			ChatMsg chatMsg = (ChatMsg) value;
			downloadFile(chatMsg);
			result.what = Result.RESULT;
			break;
		}
		}
		return result;
	}

	@Override
	public void onPostExecute(Result result, int taskId) {
		// A failure in any task goes to handleException before the task switch is consulted.
		if (result.what == Result.EXCEPTION) {
			handleException((Exception) result.obj);
		} else {
			switch (taskId) {

			case CONN_TASK: {
				try {
					Presence presence = new Presence(Presence.Type.available);
					// On first sync the presence status asks the server for all data; the flag is
					// cleared only after sendPacket returns, so a failed send leaves it set and
					// the request repeats on the next connect.
					if (pref.isNoLocalData()) {
						presence.setStatus("getAllData");
					}
					xmpp.sendPacket(presence);
					pref.setNoLocalData(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Broadcast even when sending the presence failed, since that failure is only
				// printed.
				Intent intent = new Intent("xmppConnectedAtion");
				sendBroadcast(intent);
				break;
			}
			}
		}
	}

	@Override
	public void processPacket(Packet packet) {
		// filterPacket only ever drops messages, so presence packets always pass through.
		if (!filterPacket(packet)) {
			if (packet instanceof Message) {
				processMessagePacket((Message) packet);
			} else if (packet instanceof Presence) {
				processPresencePacket((Presence) packet);
			}
		}
	}

	/**
	 * Returns true when receiving is turned off as a whole, or when new messages are turned off
	 * for the sender's chat name derived from getFrom.
	 */
	private boolean filterPacket(Packet packet) {
		boolean filtered = false;
		if (packet instanceof Message) {

			if (!pref.getReceiveEnable()) {
				filtered = true;
			} else {
				String cid = Utils.getChatName(packet.getFrom());
				if (!pref.getNewMsgEnable(cid)) {
					filtered = true;
				}
			}
		}
		return filtered;
	}

	private void processMessagePacket(Message packet) {
		// Normal-type messages hold push data; a malformed body or missing JSON key throws, and
		// the packet is then printed and dropped.
		if (packet.getType() == Message.Type.normal) {
			try {
				processPushData(packet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ChatMsg chatMsg = ChatMsg.fromMessage(packet);
			String jsonBody = packet.getBody();
			// Messages that cannot be parsed, or whose sender name equals the current user id, are
			// ignored, so the user's own echoed messages are not stored again.
			if (chatMsg != null
					&& !chatMsg.getUname().equals(App.getUid())) {
				if (chatMsg.getChatType() == ChatMsg.ChatType.GROUPCHAT) {
					// 跳过群聊的延迟（历史）消息
					PacketExtension extPkt = packet.getExtension("jabber:x:delay");
					if (extPkt != null) {
						return;
					}
				}
				// Notification, text, image, sound and location bodies are stored through
				// processChatMsg; map-event bodies are only broadcast, and only while isChatting
				// holds. A body type with no case is dropped silently.
				switch (chatMsg.getBodyType()) {
				case ChatMsg.BodyType.NOTIFICATION:
					NotificationChatMsg notificationChatMsg = new NotificationChatMsg(
							chatMsg);
					notificationChatMsg.parseJsonBody(jsonBody);
					processChatMsg(notificationChatMsg);
					break;
				case ChatMsg.BodyType.TEXT:
					TextChatMsg textChatMsg = new TextChatMsg(chatMsg);
					textChatMsg.parseJsonBody(jsonBody);
					processChatMsg(textChatMsg);
					break;
				case ChatMsg.BodyType.IMAGE:
					ImageChatMsg imageChatMsg = new ImageChatMsg(chatMsg);
					imageChatMsg.parseJsonBody(jsonBody);
					// Image and sound messages are marked TOPROCESS before storage; this path
					// stores them directly without calling downloadFile.
					imageChatMsg.setStatus(ChatMsg.Status.TOPROCESS);
					processChatMsg(imageChatMsg);
					break;
				case ChatMsg.BodyType.SOUND:
					SoundChatMsg soundChatMsg = new SoundChatMsg(chatMsg);
					soundChatMsg.parseJsonBody(jsonBody);
					soundChatMsg.setStatus(ChatMsg.Status.TOPROCESS);
					processChatMsg(soundChatMsg);
					break;
				case ChatMsg.BodyType.COORDINATE:
					if (isChatting(chatMsg.getChatType(), chatMsg.getCid())) {
						CoordinateChatMsg coordinateChatMsg = new CoordinateChatMsg(
								chatMsg);
						coordinateChatMsg.parseJsonBody(jsonBody);
						Intent intent = new Intent("pointAction");
						intent.putExtra("chatMsg", coordinateChatMsg);
						sendBroadcast(intent);
					}
					break;
				case ChatMsg.BodyType.COMEHERE:
					if (isChatting(chatMsg.getChatType(), chatMsg.getCid())) {
						Intent intent = new Intent("comehereAction");
						sendBroadcast(intent);
					}
					break;
				case ChatMsg.BodyType.COMEHERE_OVER:
					if (isChatting(chatMsg.getChatType(), chatMsg.getCid())) {
						Intent intent = new Intent(
								"comehereOverAction");
						// Unlike the coordinate cases, the body is not parsed here; the base
						// message is attached as is.
						intent.putExtra("chatMsg", chatMsg);
						sendBroadcast(intent);
					}
					break;
				case ChatMsg.BodyType.INTEREST_POINT:
					if (isChatting(chatMsg.getChatType(), chatMsg.getCid())) {
						// Interest points reuse the coordinate body parser and differ from
						// COORDINATE only in the broadcast action.
						CoordinateChatMsg interestChatMsg = new CoordinateChatMsg(
								chatMsg);
						interestChatMsg.parseJsonBody(jsonBody);
						Intent intent = new Intent(
								"interestPointAction");
						intent.putExtra("chatMsg", interestChatMsg);
						sendBroadcast(intent);
					}
					break;
				case ChatMsg.BodyType.INTEREST_POINT_CONFIRM:
					if (isChatting(chatMsg.getChatType(), chatMsg.getCid())) {
						Intent intent = new Intent(
								"interestPointConfirmAction");
						sendBroadcast(intent);
					}
					break;
				case ChatMsg.BodyType.INTEREST_POINT_CANCEL:
					if (isChatting(chatMsg.getChatType(), chatMsg.getCid())) {
						Intent intent = new Intent(
								"interestPointCancelAction");
						sendBroadcast(intent);
					}
					break;
				case ChatMsg.BodyType.LOCATION:
					LocationChatMsg locationChatMsg = new LocationChatMsg(
							chatMsg);
					locationChatMsg.parseJsonBody(jsonBody);
					processChatMsg(locationChatMsg);
					break;
				}
			}
		}
	}

	/**
	 * A negative App chat type means no conversation is open. Example: App type GROUPCHAT with
	 * chatting id "r1" gives true for a group message with cid "r1" and false for a CHAT message
	 * with the same cid.
	 */
	private boolean isChatting(int chatType, String cid) {
		return (App.getChatType() >= 0)
				&& (App.getChatType() == chatType)
				&& (App.getChattingId() != null)
				&& App.getChattingId().equals(cid);
	}

	/**
	 * Each case is empty; friend requests are handled from push data through processRoster.
	 */
	private void processPresencePacket(Presence packet) {
		String from = packet.getFrom();
		from = Utils.getChatName(from);
		switch (packet.getType()) {
		case subscribe:
			break;
		case subscribed:
			break;
		case unsubscribe:
			break;
		case unsubscribed:
			break;
		}
	}

	/**
	 * If a stored request already has status 2, the subscription is accepted back over XMPP and
	 * the record's text updated. Otherwise the new-request flag and broadcast go out before the
	 * server lookup, so a failing getUserInfo leaves them set with no status-3 record saved.
	 */
	private void subscribe(String uid) {
		try {
			NewFriend friend = db.getNewFriend(uid);
			if ((friend != null) && friend.getStatus() == 2) {
				if (xmpp.subscribed(friend.getUid())) {
					friend.setStatus(2);
					friend.setMsg("双方已互为好友");
					db.modifyNewFriend(friend);
				}
			} else {
				pref.setNewSubscribe(true);
				Intent intent = new Intent("unreadContactMsgAction");
				sendBroadcast(intent);
				NewFriend newFriend = new NewFriend();
				newFriend.setUid(uid);
				newFriend.setName(uid);
				newFriend.setStatus(3);
				newFriend.setMsg("对方请求加你好友");
				User user = xmpp.getUserInfo(newFriend.getUid());
				newFriend.setName(user.getNick());
				newFriend.setAvatar(user.getAvatar());
				db.addNewFriend(newFriend);
			}
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Looks up the user on the server; with a stored request the user becomes a contact and the
	 * request moves to status 2, otherwise a status-3 incoming request is stored with the server's
	 * nick and avatar.
	 */
	private void subscribed(String uid) {
		try {
			Log.i(TAG, "加好友喽");
			User user = new User();
			user.setUname(uid);
			user.setNick(uid);
			// Replaces the locally built user with the server's record; only the uname set above
			// is used, as the lookup key.
			user = xmpp.getUserInfo(user.getUname());

			NewFriend friend = db.getNewFriend(uid);
			if (friend != null) {
				db.addUser(user);
				friend.setStatus(2);
				db.modifyNewFriend(friend);
			} else {
				NewFriend newFriend = new NewFriend(user.getNick(), uid);
				newFriend.setStatus(3);
				newFriend.setMsg("对方请求加你好友");
				newFriend.setAvatar(user.getAvatar());
				db.addNewFriend(newFriend);
			}
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Both unsubscribe and unsubscribed actions land here: the removal is acknowledged over XMPP,
	 * then the chat history and the contact are deleted locally.
	 */
	private void unsubscribe(String uid) {
		try {
			xmpp.unsubscribed(uid);
			db.clearChatMsg(uid);
			db.delUser(uid);
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Only cid is compared with the open conversation, not chat type as isChatting does. A match
	 * marks the message read before it is stored and attaches it to the broadcast; otherwise a
	 * notification is raised and the broadcast carries no message.
	 */
	private void processChatMsg(ChatMsg chatMsg) {
		Log.d(TAG, "处理消息：" + chatMsg.toString());
		Intent intent = new Intent("unreadChatMsgAction");
		if (chatMsg.getCid().equals(App.getChattingId())) {
			intent.putExtra("chatMsg", chatMsg);
			chatMsg.setRead(true);
		} else {
			sendChatNotification(chatMsg);
		}
		// Stored before the broadcast so receivers that reload from the database already find it.
		db.addChatMsg(chatMsg);
		sendBroadcast(intent);
	}

	private void sendChatNotification(ChatMsg chatMsg) {
		if (!isSleeping) {
			CharSequence contentText = null;
			String nick = null;
			// A notification body has no case here, so its content text stays null.
			switch (chatMsg.getBodyType()) {
			case ChatMsg.BodyType.TEXT:
				TextChatMsg textChatMsg = (TextChatMsg) chatMsg;
				contentText = EmojiUtil.replaceText(textChatMsg.getContent(),
						"[表情]");
				break;
			case ChatMsg.BodyType.LOCATION:
				LocationChatMsg locationChatMsg = (LocationChatMsg) chatMsg;
				String location = locationChatMsg.getLocation();
				String name = locationChatMsg.getName();
				// Example: name "Cafe" and location "Main St" give "Cafe:[Main St]".
				contentText = name + ":[" + location + "]";
				break;
			case ChatMsg.BodyType.IMAGE:
				contentText = "[图片]";
				break;
			case ChatMsg.BodyType.SOUND:
				contentText = "[声音]";
				break;
			}
			switch (chatMsg.getChatType()) {
			case ChatMsg.ChatType.CHAT:
				// One-to-one senders are named from the contact table, group senders from the room
				// member table; either lookup must find a row or this throws.
				nick = db.getUser(chatMsg.getUname()).getNick();
				break;
			case ChatMsg.ChatType.GROUPCHAT:
				ChatroomMember member = db.getRoomMember(chatMsg.getCid(),
						chatMsg.getUname());
				nick = member.getNick();
				break;
			}

			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Id 1 is cancelled and reused, so at most one chat notification is shown; request
			// code 1 with FLAG_UPDATE_CURRENT makes the new extras replace the old ones.
			nm.cancel(1);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(nick + "发来新消息！")
					.setContentText(contentText);
			Intent resultIntent = new Intent();

			// Messages from this sender id open RecipientMsgActivity with no extras instead of a
			// chat screen.
			if ("10000000001".equals(chatMsg.getUname())) {
				resultIntent.setClass(this, RecipientMsgActivity.class);
			} else {
				resultIntent.setClass(this, ChatActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("chatId", chatMsg.getCid());
				bundle.putInt("chatType", chatMsg.getChatType());
				resultIntent.putExtras(bundle);
			}
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
			stackBuilder.addParentStack(ChatActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
					1, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);

			if (pref.getVoiceEnable()) {
				mBuilder.setSound(Uri.parse(pref.getRingtone()));
				mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			}
			if (pref.getVibraEnable()) {
				mBuilder.setVibrate(new long[] { 1000 });
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			nm.notify(1, mBuilder.getNotification());
			// Opens the 500 ms window in which further notifications are skipped; the timer thread
			// clears it.
			isSleeping = true;
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					isSleeping = false;
				}
			}, 500);
		}
	}

	/**
	 * Joins the invited room with the user id as nickname unless already joined; join failures are
	 * printed and the invitation is dropped.
	 */
	@Override
	public void invitationReceived(Connection conn, String room,
			String inviter, String reason, String password, Message message) {
		Log.d(TAG, "加群邀请:" + inviter);
		MultiUserChat muc = new MultiUserChat(conn, room);
		try {
			Log.d(TAG, "是否已加入：" + muc.isJoined());
			if (!muc.isJoined()) {
				muc.join(App.getUid());
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	private void joinRoom() {
		List<Chatroom> list = db.getRoomList();
		for (Chatroom room : list) {
			MultiUserChat muc = new MultiUserChat(conn,
					room.getName() + "@conference." + conn.getServiceName());
			try {
				if (!muc.isJoined()) {
					muc.join(App.getUid());
					Log.d(TAG, "加入群聊  " + room.getName());
				}
			} catch (XMPPException e) {
				e.printStackTrace();
				int code = e.getXMPPError().getCode();
			}
		}
	}

	/**
	 * The file is named by hashing the stored url, and its directory is chosen by body type; other
	 * body types leave it null. On success the message is posted to the handler; on IOException
	 * any partial file is deleted and nothing is posted.
	 */
	private void downloadFile(ChatMsg chatMsg) {
		SoundChatMsg soundChatMsg = (SoundChatMsg) chatMsg;
		String content = soundChatMsg.getUrl();
		String url = RestImpl.SERVER_ADRESS + "upload_serve/upload/"
				+ content;
		int bodyType = chatMsg.getBodyType();
		String fileName = SecurityUtils.getHashKey(content);
		File file = null;
		switch (bodyType) {
		case ChatMsg.BodyType.IMAGE:
			file = FileUtils.getFile(Constant.THUMB_DIR, fileName);
			break;
		case ChatMsg.BodyType.SOUND:
			file = FileUtils.getFile(Constant.SOUND_DIR, fileName);
			break;
		}
		try {
			HttpUtils.saveFile(url, file);
			android.os.Message message = handler.obtainMessage();
			message.obj = chatMsg;
			handler.sendMessage(message);
		} catch (IOException e) {
			e.printStackTrace();
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * Returning false lets the Handler's own handleMessage run after this one.
	 */
	@Override
	public boolean handleMessage(android.os.Message msg) {
		ChatMsg chatMsg = (ChatMsg) msg.obj;
		processChatMsg(chatMsg);
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Expects a JSON body with string fields type, action and data; getString throws if any is
	 * missing. Roster pushes take the user from the packet's sender rather than from data, and an
	 * unknown type is ignored.
	 */
	private void processPushData(Message packet) throws Exception {
		String pushData = packet.getBody();
		JSONObject obj = new JSONObject(pushData);
		String type = obj.getString("type");
		String action = obj.getString("action");
		String data = obj.getString("data");
		if (type.equals("chatroom")) {
			processChatroom(data, action);
		} else if (type.equals("chatroomMember")) {
			processChatroomMember(data, action);
		} else if (type.equals("roster")) {
			processRoster(Utils.getChatName(packet.getFrom()), action);
		} else if (type.equals("user")) {
			processUser(data, action);
		}
	}

	private void processRoster(String uname, String action) {
		Log.i(TAG, uname + ":" + action);
		if (action.equals("subscribe")) {
			subscribe(uname);
		} else if (action.equals("subscribed")) {
			subscribed(uname);
		} else if (action.equals("unsubscribe")
				|| action.equals("unsubscribed")) {
			unsubscribe(uname);
		}
	}

	/**
	 * Data is a Chatroom in JSON; rooms are deleted by name, and an unknown action is ignored.
	 */
	private void processChatroom(String data, String action) {
		Chatroom room = gson.fromJson(data, Chatroom.class);
		if (action.equals("delete")) {
			db.delRoom(room.getName());
		} else if (action.equals("update")) {
			db.updateRoom(room);
		} else if (action.equals("add")) {
			db.saveRoom(room);
		}
	}

	/**
	 * Delete and update read only the first member in the list. If the deleted member is the
	 * current user, the whole room is removed locally; add stores every listed member.
	 */
	private void processChatroomMember(String data, String action) {
		Chatroom room = gson.fromJson(data, Chatroom.class);
		if (action.equals("delete")) {
			String currentUname = room.getMembers().get(0).getUname();
			if (currentUname.equals(App.getUid())) {
				Log.d("push", "删除的是自己");
				db.delRoom(room.getName());
			} else {
				db.delRoomMember(room.getName(), room.getMembers().get(0)
						.getUname());
			}
		} else if (action.equals("update")) {
			ChatroomMember member = room.getMembers().get(0);
			db.setRoomMemberNick(room.getName(), member.getUname(),
					member.getNick());
		} else if (action.equals("add")) {
			List<ChatroomMember> list = room.getMembers();
			db.addRoomMember(room.getName(), list);
		}
	}

	/**
	 * Only update changes the database; delete and add are parsed but have no effect.
	 */
	private void processUser(String data, String action) {
		User user = gson.fromJson(data, User.class);
		if (action.equals("delete")) {

		} else if (action.equals("update")) {
			db.modifyUser(user);
		} else if (action.equals("add")) {

		}
	}
}
