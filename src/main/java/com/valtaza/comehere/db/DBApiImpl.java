/*
 * Stores and reads the app's local SQLite data for one database mark: chat messages, contacts in
 * the users table, friend requests, chat rooms and room members. Most public methods build SQL or
 * ContentValues, run it on the single writable database opened by the constructor, and turn cursor
 * rows back into beans through the private getXFromCursor helpers. Message bodies are encrypted
 * with SecurityUtils before insert and decrypted on every read. A chat room is written both to
 * chatroom and as a users row with u_type 1, so the conversation list can join each conversation
 * to users for nick, avatar and pin priority. Multi-table writes run inside one transaction so
 * they land together or not at all.
 */
package com.valtaza.comehere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.ChatInfo;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.Chatroom;
import com.valtaza.comehere.bean.ChatroomMember;
import com.valtaza.comehere.bean.NewFriend;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.bean.chatmsg.ImageChatMsg;
import com.valtaza.comehere.bean.chatmsg.LocationChatMsg;
import com.valtaza.comehere.bean.chatmsg.NotificationChatMsg;
import com.valtaza.comehere.bean.chatmsg.SoundChatMsg;
import com.valtaza.comehere.bean.chatmsg.TextChatMsg;
import com.valtaza.comehere.util.SecurityUtils;
import com.valtaza.comehere.util.TimeUtils;
import com.valtaza.comehere.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DBApiImpl implements DBApi {
	private static final String TAG = "DBApiImpl";

	private SQLiteDatabase db;
	private DBHelper dbHelper;

	/**
	 * Values stored in cm_isread. addChatMsg writes msg.isRead() as a Boolean, which SQLite stores
	 * as 1 or 0, so true matches READ and false matches UNREAD in the queries below.
	 */
	public final static int UNREAD =  0;
	public final static int READ = 1;

	/**
	 * 使用当前登录用户的id作为参数创建DBApi实例
	 * @param context 上下文参数
	 */
	@Deprecated
	public DBApiImpl(Context context) {
		this(context, App.getUid());
	}

	/**
	 * 使用指定的user id作为参数创建一个DBApi实例
	 * @param context 上下文参数
	 * @param dbMark 查询目标表mark
	 */
	public DBApiImpl(Context context, String dbMark) {
		// With a null mark no helper or database is opened and db stays null, so every other
		// method needs an instance built with a non-null mark.
		if (dbMark != null) {
			dbHelper = DBHelper.getInstance(context, dbMark);
			db = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * Returns the new row id narrowed to int; SQLiteDatabase.insert gives -1 when the insert
	 * fails, and that -1 is returned as is.
	 */
	public int addChatMsg(ChatMsg msg) {
		ContentValues values = new ContentValues();

		values.put("cm_cid", msg.getCid());
		values.put("cm_uid", msg.getUname());
		// Only the encrypted JSON body reaches the table; every reader passes cm_body through
		// desDecrypt before parsing it.
		String enContent = SecurityUtils.desEncrypt(msg.getJsonBody());
		values.put("cm_body", enContent);
		values.put("cm_ctype", msg.getBodyType());
		values.put("cm_time", msg.getTime());
		values.put("cm_chatType", msg.getChatType());
		values.put("cm_iscome", msg.isCome());
		values.put("cm_isread", msg.isRead());
		values.put("cm_issent", msg.getStatus().getValue());

		long rowid = db.insert("chatmsg", null, values);
		return (int)rowid;
	}

	/**
	 * One transaction for the whole list, so a batch of N messages is committed once instead of N
	 * times.
	 */
	public void addChatMsgList(List<ChatMsg> list) {
		db.beginTransaction();
		for (ChatMsg msg : list) {
			addChatMsg(msg);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Returns the conversation's messages oldest first by cm_time. Rows whose cm_ctype is not a
	 * known body type come back null from getChatMsgFromCursor and are left out, so the list can
	 * be shorter than the row count.
	 */
	public List<ChatMsg> getChatMsgList(String cid) {
		List<ChatMsg> list = new ArrayList<ChatMsg>();

		StringBuffer sql = new StringBuffer();
		sql.append("select")
		.append(" * from ")
		.append("chatmsg")
		.append(" where ")
		.append("cm_cid").append("=? ")
		.append("order by ")
		.append("cm_time");			

		Cursor cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(cid)});
		ChatMsg chatMsg;
		while(cursor.moveToNext()) {
			chatMsg = getChatMsgFromCursor(cursor);
			if(chatMsg != null)
			list.add(chatMsg);
		}
		cursor.close();

		return list;
	}

	/**
	 * Counts unread messages across all conversations, not just one cid; 0 when the table is
	 * empty.
	 */
	public int getUnreadChatMsgCount() {
		int count = 0;

		StringBuffer sql = new StringBuffer();
		sql.append("select")
		.append(" count(*) tips from ")
		.append("chatmsg")
		.append(" where ")
		.append("cm_isread").append("=").append(UNREAD).append(";");

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor.moveToNext()) {
			count = cursor.getInt(cursor.getColumnIndex("tips"));
		}
		cursor.close();

		return count;
	}

	/**
	 * Removes every message of one conversation. delRoom calls this inside its own transaction, so
	 * the delete commits or rolls back with the room removal.
	 */
	public void clearChatMsg(String cid) {
		StringBuffer sql = new StringBuffer();
		sql.append("delete")
		.append(" from ")
		.append("chatmsg")
		.append(" where ")
		.append("cm_cid").append("=?;");

		db.execSQL(sql.toString(), new Object[]{String.valueOf(cid)});
	}

	@Override
	public void delChatMsg(int id) {
		db.delete("chatmsg", "cm_id=?", new String[]{String.valueOf(id)});
	}

	/**
	 * u_priority is not set here, so a newly inserted user starts with the column's default rather
	 * than a pinned state.
	 */
	public void addUser(User user) {
		ContentValues values = new ContentValues();
		values.put("u_uname", user.getUname());
		values.put("u_mobile", user.getMobile());
		values.put("u_nick", user.getNick());
		values.put("u_sex", user.getSex());
		values.put("u_brithday", user.getBirthday());
		values.put("u_email", user.getEmail());
		values.put("u_avatar", user.getAvatar());
		values.put("u_hdavatar", user.getHdAvatar());
		values.put("u_type", user.getUtype());
		values.put("u_city", user.getCity());
		values.put("u_signature", user.getSignature());
		values.put("u_province", user.getProvince());
		values.put("u_iscourier", user.isCourier());

		db.insert("users", null, values);
	}

	public void addUserList(List<User> userList) {
		db.beginTransaction();
		for (User user : userList) {
			addUser(user);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Returns null when no users row has this u_uname; otherwise the first matching row.
	 */
	public User getUser(String uid) {
		User user = null;

		StringBuffer sql = new StringBuffer();
		sql.append("select")
		.append(" * from ")
		.append("users")
		.append(" where ")
		.append("u_uname").append("=?; ");

		Cursor cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(uid)});
		if (cursor.moveToFirst()) {
			user = getUserFromCursor(cursor);
		}
		cursor.close();

		return user;
	}

	/**
	 * Only rows with u_type 0 are returned, so chat rooms mirrored into users with u_type 1 by
	 * addRoomToUserTable are excluded.
	 */
	public List<User> getUserList() {
		List<User> userList = new ArrayList<User>();

		StringBuffer sql = new StringBuffer();
		sql.append("select")
		.append(" * from ")
		.append("users")
		.append(" where ")
		.append("u_type").append("=").append(0).append(";");

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor.moveToFirst()) {
			do {
				User user = getUserFromCursor(cursor);
				userList.add(user);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return userList;
	}

	/**
	 * Updates every profile column but not u_uname, which is the match key, and not u_priority, so
	 * a chat's pin state survives a profile update.
	 */
	public void modifyUser(User user) {
		ContentValues values = new ContentValues();
		values.put("u_mobile", user.getMobile());
		values.put("u_nick", user.getNick());
		values.put("u_sex", user.getSex());
		values.put("u_brithday", user.getBirthday());
		values.put("u_email", user.getEmail());
		values.put("u_avatar", user.getAvatar());
		values.put("u_hdavatar", user.getHdAvatar());
		values.put("u_type", user.getUtype());
		values.put("u_city", user.getCity());
		values.put("u_signature", user.getSignature());
		values.put("u_province", user.getProvince());
		values.put("u_iscourier", user.isCourier());

		db.update("users", values, "u_uname=?", new String[]{String.valueOf(user.getUname())});
	}

	/**
	 * Replaces the users table wholesale: every row is deleted first, including room rows written
	 * by addRoomToUserTable and any u_priority set by setChatTop, and then only the given users
	 * are inserted.
	 */
	public void modifyUserList(List<User> userList) {
		db.beginTransaction();
		db.delete("users", null, null);
		for (User user : userList) {
			addUser(user);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Removes the user and any friend-request rows for the same uid in one transaction.
	 */
	public void delUser(String uid) {
		db.beginTransaction();
		db.delete("users", "u_uname=?", new String[]{String.valueOf(uid)});
		db.delete("newFriend", "nf_uid=?", new String[]{String.valueOf(uid)});
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	/**
	 * Closes the database before the helper; after this isOpen returns false and no other method
	 * can be used on this instance.
	 */
	public void close() {
		db.close();
		dbHelper.close();
	}

	/**
	 * Like getChatMsgList but limited to unread rows and with no ORDER BY, so the order is
	 * whatever SQLite returns.
	 */
	public List<ChatMsg> getUnreadChatMsg(String cid) {
		List<ChatMsg> list = new ArrayList<ChatMsg>();
		ChatMsg chatMsg = null;

		StringBuffer sql = new StringBuffer();
		sql.append("select")
		.append(" * from ")
		.append("chatmsg")
		.append(" where ")
		.append("cm_cid").append("=?")
		.append(" and ")
		.append("cm_isread").append("=").append(UNREAD).append(";");

		Cursor cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(cid)});
		while(cursor.moveToNext()) {
			chatMsg = getChatMsgFromCursor(cursor);
			if(chatMsg != null)
			list.add(chatMsg);
		}
		cursor.close();
		return list;
	}
    //获取聊天信息列表
	public List<ChatInfo> getChatInfo() {
		List<ChatInfo> list = new ArrayList<ChatInfo>();

		StringBuffer sql = new StringBuffer();
		sql.append("select * from (")
		.append("(select * from ").append("chatmsg")
		.append(" group by ").append("cm_cid").append(") msgtb")
		.append(" left join (")
		.append("select count(*) ").append("cm_newTips")
		.append(",").append("cm_cid")
		.append(" from ").append("chatmsg")
		.append(" where ").append("cm_isread").append("=").append(UNREAD)
		.append(" group by ").append("cm_cid").append(") tiptb")
		.append(" on msgtb.").append("cm_cid")
		.append("=tiptb.").append("cm_cid")
		.append(") iftb left join ")
		.append("(select ")
		.append("u_uname").append(",")
		.append("u_nick").append(",")
		.append("u_avatar").append(",")
		.append("u_priority").append(",")
		.append("u_type")
		.append(" from ").append("users").append(") on iftb.")
		.append("cm_cid").append("=")
		.append("u_uname")
		.append(" order by ")
		.append("u_priority").append(" desc,")
		.append("cm_time").append(" desc;");

		Cursor cursor = db.rawQuery(sql.toString(), null); // null 用于存放用于查询 sql 语句中的占位参数

		while(cursor.moveToNext()) {
			long time = cursor.getLong(cursor.getColumnIndex("cm_time"));
			String enContent = cursor.getString(cursor.getColumnIndex("cm_body"));
			// The stored body is decrypted text, so the content shown in the list is the message's
			// JSON body as stored, not a parsed message object.
			String deContent = SecurityUtils.desDecrypt(enContent);

			ChatInfo info = new ChatInfo();
			info.setCid(cursor.getString(cursor.getColumnIndex("cm_cid")));
			info.setNick(cursor.getString(cursor.getColumnIndex("u_nick")));
			info.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
			info.setContent(deContent);
			info.setCtype(cursor.getInt(cursor.getColumnIndex("cm_ctype")));
			// Ftype carries u_type, so 1 marks a room conversation and 0 a normal contact,
			// following addRoomToUserTable.
			info.setFtype(cursor.getInt(cursor.getColumnIndex("u_type")));
			// Time is handed to the list already formatted by TimeUtils.humanizedTime; the raw
			// millis are not kept in ChatInfo.
			info.setTime(TimeUtils.humanizedTime(time));
			info.setNewTips(cursor.getInt(cursor.getColumnIndex("cm_newTips")));

			list.add(info);
		}

		cursor.close();

		return list;
	}

	/**
	 * Matches the keyword anywhere in u_nick. The keyword is bound as a parameter, but % or _
	 * inside it still act as LIKE wildcards, and a null keyword becomes the text null through
	 * string concatenation. There is no u_type filter, so room rows can match too.
	 */
	public List<User> searchUser(String keyword) {
		List<User> list = new ArrayList<User>();

		StringBuffer sb = new StringBuffer();
		sb.append("select ")
		.append("* from ").append("users")
		.append(" where ")
		.append("u_nick").append(" like ?;");

		Cursor cursor = db.rawQuery(sb.toString(), new String[]{"%" + keyword + "%"});
		while(cursor.moveToNext()) {
			User user = getUserFromCursor(cursor);
			list.add(user);
		}

		cursor.close();
		return list;
	}

	@Override
	public void saveRoom(Chatroom room) {
		ContentValues values = putRoomToValues(room);

		db.beginTransaction();
		db.insert("chatroom", null, values);
		addRoomToUserTable(room);
		addRoomMember(room.getName(), room.getMembers());
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public List<Chatroom> getRoomList() {
		List<Chatroom> list = new ArrayList<Chatroom>();

		Cursor cursor = db.query("chatroom", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			Chatroom room = getRoomFromCursor(cursor);
			list.add(room);
		}
		cursor.close();

		return list;
	}

	@Override
	public void delRoom(String roomName) {
		db.beginTransaction();
		db.delete("chatroom", "rm_name" + "=?", new String[]{roomName});
		db.delete("users", "u_uname" + "=?", new String[]{roomName});
		db.delete("chatroomMember", "rmmb_rname" + "=?", new String[]{roomName});
		clearChatMsg(roomName);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public void modifyRoom(Chatroom room) {
		db.beginTransaction();
		/* modify table chatroom */
		ContentValues values = new ContentValues();
		values.put("rm_nick", room.getNick());
		db.update("chatroom", values, "rm_name" + "=?", new String[]{room.getName()});
		/* modify table chatroom end */
		/* modify table users */
		ContentValues values1 = new ContentValues();
		values1.put("u_nick", room.getNick());
		db.update("users", values1, "u_uname" + "=?", new String[]{room.getName()});
		/* modify table users end */
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 添加新好友的消息
	 */
	public void addNewFriend(NewFriend friend) {
		ContentValues values = new ContentValues();
		values.put("nf_uid", friend.getUid());
		values.put("nf_name", friend.getName());
		values.put("nf_avatar", friend.getAvatar());
		values.put("nf_status", friend.getStatus());
		values.put("nf_msg", friend.getMsg());

		db.insert("newFriend", null, values);
	}

	public void addNewFriendList(List<NewFriend> friendList) {
		db.beginTransaction();
		for(NewFriend newFriend : friendList) {
			addNewFriend(newFriend);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 根据指定uid 获取与之有关的加好友消息
	 */
	public NewFriend getNewFriend(String uid) {
		// Returns the first friend-request row for the uid, or null if there is none; the uid is
		// copied from the argument rather than read back from the row.
		NewFriend friend = null;

		StringBuffer sql = new StringBuffer();
		sql.append("select").append(" * from ")
		.append("newFriend")
		.append(" where ")
		.append("nf_uid").append("=?;");

		Cursor cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(uid)});
		if (cursor.moveToFirst()) {
			friend = new NewFriend();
			friend.setUid(uid);
			friend.setName(cursor.getString(cursor.getColumnIndex("nf_name")));
			friend.setAvatar(cursor.getString(cursor.getColumnIndex("nf_avatar")));
			friend.setStatus(cursor.getInt(cursor.getColumnIndex("nf_status")));
			friend.setMsg(cursor.getString(cursor.getColumnIndex("nf_msg")));
		}
		cursor.close();

		return friend;
	}

	public List<NewFriend> getNewFriendList() {
		List<NewFriend> newFriendList = new ArrayList<NewFriend>();

		StringBuffer sql = new StringBuffer();
		sql.append("select").append(" * from ")
		.append("newFriend")
		.append(";");

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor.moveToFirst()) {
			do {
				NewFriend friend = new NewFriend();
				friend.setUid(cursor.getString(cursor.getColumnIndex("nf_uid")));
				friend.setName(cursor.getString(cursor.getColumnIndex("nf_name")));
				friend.setAvatar(cursor.getString(cursor.getColumnIndex("nf_avatar")));
				friend.setStatus(cursor.getInt(cursor.getColumnIndex("nf_status")));
				friend.setMsg(cursor.getString(cursor.getColumnIndex("nf_msg")));
				newFriendList.add(friend);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return newFriendList;
	}

	/**
	 * 修改指定uid 对应的新朋友
	 */
	public void modifyNewFriend(NewFriend friend) {
		// The row is matched on nf_uid and nf_uid is written with the same value, so the key never
		// changes.
		ContentValues values = new ContentValues();
		values.put("nf_uid", friend.getUid());
		values.put("nf_name", friend.getName());
		values.put("nf_avatar", friend.getAvatar());
		values.put("nf_status", friend.getStatus());
		values.put("nf_msg", friend.getMsg());

		db.update("newFriend", values, "nf_uid=?", new String[]{String.valueOf(friend.getUid())});
	}

	/**
	 * 清空所有聊天信息
	 */
	public void clearAllChatMsg() {
		db.delete("chatmsg", null, null);
	}

	/**
	 * 设置或取消聊天置顶
	 * @param cid 用户id
	 * @param isTop true为设置为置顶，false为取消置顶
	 */
	public void setChatTop(String cid, boolean isTop) {
		ContentValues values = new ContentValues();
		int value = isTop ? 1 : 0;
		values.put("u_priority", value);

		db.update("users", values, "u_uname" + "=?", new String[]{cid});
	}

	/**
	 * 判断指定聊天是否置顶
	 * @param cid 聊天id
	 * @return 是否置顶
	 */
	public boolean isChatTop(String cid) {
		// Stays 0 when no users row matches, so an unknown cid is reported as not pinned.
		int pri = 0;

		Cursor cursor = db.query(
				"users",
				new String[]{"u_priority"},
				"u_uname" + "=?",
				new String[] {cid},
				null,
				null,
				null);

		if (cursor.moveToNext()) {
			pri = cursor.getInt(cursor.getColumnIndex("u_priority"));
		}
		cursor.close();

		return (pri > 0);
	}

	@Override
	public Chatroom getRoomById(String roomName) {
		Chatroom room = null;

		Cursor cursor = db.query("chatroom", null,
                "rm_name" + "=?",
                new String[]{roomName}, null, null, null);

		if (cursor.moveToNext()) {
			room = getRoomFromCursor(cursor);
		}
		cursor.close();

		if (room != null) {
			List<ChatroomMember> mList = getRoomMember(roomName);
			room.setMembers(mList);
		}

		return room;
	}

	/**
	 * Reads the shared columns into a plain ChatMsg, then wraps it in the subclass chosen by
	 * cm_ctype and lets that subclass parse the decrypted JSON body. For example a row with
	 * cm_ctype equal to ChatMsg.BodyType.IMAGE becomes an ImageChatMsg. An unknown type yields
	 * null, which the list readers skip and getChatMsg returns as is.
	 */
	private ChatMsg getChatMsgFromCursor(Cursor cursor) {
		int isComeInt = cursor.getInt(cursor.getColumnIndex("cm_iscome"));
		int isReadInt = cursor.getInt(cursor.getColumnIndex("cm_isread"));
		int isSentInt = cursor.getInt(cursor.getColumnIndex("cm_issent"));
		int bodyType = cursor.getInt(cursor.getColumnIndex("cm_ctype"));

		String enContent = cursor.getString(cursor.getColumnIndex("cm_body"));
		String deContent = SecurityUtils.desDecrypt(enContent);

		ChatMsg chatMsg = new ChatMsg();
		chatMsg.setId(cursor.getInt(cursor.getColumnIndex("cm_id")));
		chatMsg.setCid(cursor.getString(cursor.getColumnIndex("cm_cid")));
		chatMsg.setUname(cursor.getString(cursor.getColumnIndex("cm_uid")));
		chatMsg.setBodyType(cursor.getInt(cursor.getColumnIndex("cm_ctype")));
		chatMsg.setTime(cursor.getLong(cursor.getColumnIndex("cm_time")));
		chatMsg.setChatType(cursor.getInt(cursor.getColumnIndex("cm_chatType")));
		chatMsg.setCome(Utils.intToBoolean(isComeInt));
		chatMsg.setRead(Utils.intToBoolean(isReadInt));
		// cm_issent holds the int from Status.getValue(), written by addChatMsg and
		// updateChatMsgStatus, and is mapped back here through Status.valueOf.
		chatMsg.setStatus(ChatMsg.Status.valueOf(isSentInt));

		// 根据消息体类型构造对应的消息子类
		ChatMsg msg;
		switch (bodyType) {
		case ChatMsg.BodyType.TEXT:
			TextChatMsg textChatMsg = new TextChatMsg(chatMsg);
			textChatMsg.parseJsonBody(deContent);
			msg = textChatMsg;
			break;

		case ChatMsg.BodyType.IMAGE:
			ImageChatMsg imageChatMsg = new ImageChatMsg(chatMsg);
			imageChatMsg.parseJsonBody(deContent);
			msg = imageChatMsg;
			break;

		case ChatMsg.BodyType.SOUND:
			SoundChatMsg soundChatMsg = new SoundChatMsg(chatMsg);
			soundChatMsg.parseJsonBody(deContent);
			msg = soundChatMsg;
			break;
		case ChatMsg.BodyType.LOCATION:
			LocationChatMsg locationChatMsg = new LocationChatMsg(chatMsg);
			Log.d("test", "location body = " + deContent);
			locationChatMsg.parseJsonBody(deContent);
			msg = locationChatMsg;
			break;
		case ChatMsg.BodyType.NOTIFICATION:
			NotificationChatMsg nchatMsg = new NotificationChatMsg(chatMsg);
			nchatMsg.parseJsonBody(deContent);
			msg = nchatMsg;
			break;
		default:
			msg = null;
			break;
		}

		return msg;
	}

	/**
	 * Expects a full users row; the cursor must be positioned on a row and carry all u_ columns,
	 * which is why callers query with select *.
	 */
	private User getUserFromCursor(Cursor cursor) {
		User user = new User();
		// u_iscourier was written as a Boolean, so it is read as an int and turned back through
		// Utils.intToBoolean.
		int isCourier = cursor.getInt(cursor.getColumnIndex("u_iscourier"));

		user.setUname(cursor.getString(cursor.getColumnIndex("u_uname")));
		user.setNick(cursor.getString(cursor.getColumnIndex("u_nick")));
		user.setMobile(cursor.getString(cursor.getColumnIndex("u_mobile")));
		user.setSex(cursor.getInt(cursor.getColumnIndex("u_sex")));
		user.setBirthday(cursor.getString(cursor.getColumnIndex("u_brithday")));
		user.setEmail(cursor.getString(cursor.getColumnIndex("u_email")));
		user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
		user.setHdAvatar(cursor.getString(cursor.getColumnIndex("u_hdavatar")));
		user.setUtype(cursor.getInt(cursor.getColumnIndex("u_type")));
		user.setCity(cursor.getString(cursor.getColumnIndex("u_city")));
		user.setSignature(cursor.getString(cursor.getColumnIndex("u_signature")));
		user.setProvince(cursor.getString(cursor.getColumnIndex("u_province")));
		user.setCourier(Utils.intToBoolean(isCourier));

		return user;
	}

	private Chatroom getRoomFromCursor(Cursor cursor) {
		Chatroom room = new Chatroom();

		room.setName(cursor.getString(cursor.getColumnIndex("rm_name")));
		room.setUname(cursor.getString(cursor.getColumnIndex("rm_uname")));
		room.setNick(cursor.getString(cursor.getColumnIndex("rm_nick")));
		room.setAvatar(cursor.getString(cursor.getColumnIndex("rm_avatar")));
		room.setDesc(cursor.getString(cursor.getColumnIndex("rm_desc")));

		return room;
	}

	private ChatroomMember getRoomMemberFromCursor(Cursor cursor) {
		ChatroomMember member = new ChatroomMember();

		member.setUname(cursor.getString(cursor.getColumnIndex("rmmb_uname")));
		member.setNick(cursor.getString(cursor.getColumnIndex("rmmb_nick")));
		member.setAvatar(cursor.getString(cursor.getColumnIndex("rmmb_avatar")));
		member.setRole(cursor.getInt(cursor.getColumnIndex("rmmb_role")));

		return member;
	}

	/**
	 * Builds the full insert values: the columns from putRoomToValuesNoId plus the rm_name key
	 * that links the room to chatroomMember and the users mirror row.
	 */
	private ContentValues putRoomToValues(Chatroom room) {
		ContentValues values = putRoomToValuesNoId(room);
		values.put("rm_name", room.getName());

		return values;
	}

	private ContentValues putRoomToValuesNoId(Chatroom room) {
		ContentValues values = new ContentValues();
		values.put("rm_uname", room.getUname());
		values.put("rm_nick", room.getNick());
		values.put("rm_avatar", room.getAvatar());
		values.put("rm_desc", room.getDesc());

		return values;
	}

	@Override
	public void setChatMsgAsRead(String cid) {
		// Only rows still at UNREAD are updated, so already-read messages of the conversation are
		// not rewritten.
		StringBuffer sb = new StringBuffer();
		sb.append("update ")
		.append("chatmsg")
		.append(" set ")
		.append("cm_isread").append("=").append(READ)
		.append(" where ")
		.append("cm_cid").append("=?")
		.append(" and ")
		.append("cm_isread").append("=").append(UNREAD)
		.append(";");
		db.execSQL(sb.toString(), new Object[]{String.valueOf(cid)});
	}

	@Override
	public void addRoomToUserTable(Chatroom room) {
		ContentValues values = new ContentValues();
		values.put("u_uname", room.getName());
		values.put("u_nick", room.getNick());
		values.put("u_avatar", room.getAvatar());
		values.put("u_type", 1);

		db.insert("users", null, values);
	}

	@Override
	public void addRoomMember(String roomName, List<ChatroomMember> list) {
		// A null list writes nothing; updateRoom relies on this when a room arrives without
		// members.
		if (list != null) {
			db.beginTransaction();
			for(ChatroomMember cm : list) {
				ContentValues values = new ContentValues();
				values.put("rmmb_rname", roomName);
				values.put("rmmb_uname", cm.getUname());
				values.put("rmmb_nick", cm.getNick());
				values.put("rmmb_avatar", cm.getAvatar());
				values.put("rmmb_role", cm.getRole());

				db.insert("chatroomMember", null, values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	@Override
	public void delRoomMember(String roomid, List<ChatroomMember> list) {
		// Each member is deleted by room name and u_name through the two-argument overload, all
		// inside one transaction.
		db.beginTransaction();
		for (ChatroomMember member : list) {
			delRoomMember(roomid, member.getUname());
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public List<ChatroomMember> getRoomMember(String roomName) {
		StringBuffer buf = new StringBuffer();
		buf.append("select * from ").append("chatroomMember")
		.append(" where ").append("rmmb_rname")
		.append("=?")
		.append(" order by ").append("rmmb_role").append(" desc;");

		Cursor cursor = db.rawQuery(buf.toString(), new String[]{String.valueOf(roomName)});
		List<ChatroomMember> members = new ArrayList<ChatroomMember>();
		while(cursor.moveToNext()) {
			ChatroomMember member = getRoomMemberFromCursor(cursor);
			members.add(member);
		}
		cursor.close();

		return members;
	}

	@Override
	public ChatroomMember getRoomMember(String rid, String uid) {
		StringBuffer buf = new StringBuffer();
		buf.append("select * from ").append("chatroomMember")
		.append(" where ").append("rmmb_rname")
		.append("=?")
		.append(" and ").append("rmmb_uname")
		.append("=?;");
		String sql = buf.toString();

		ChatroomMember member = null;
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(rid), String.valueOf(uid)});
		if(cursor.moveToNext()) {
			member = getRoomMemberFromCursor(cursor);
		}
		cursor.close();

		return member;
	}

	@Override
	public void setRoomMemberNick(String rid, String uid, String nick) {
		StringBuffer buf = new StringBuffer();
		buf.append("update ").append("chatroomMember").append(" set ")
				.append("rmmb_nick")
				.append("=?")
				.append(" where ").append("rmmb_rname")
				.append("=?")
				.append(" and ").append("rmmb_uname")
				.append("=?;");

		db.execSQL(buf.toString(), new Object[]{nick, String.valueOf(rid), String.valueOf(uid)});
	}

	@Override
	public void updateRoom(Chatroom room) {
		String roomName = room.getName();

		db.beginTransaction();
		db.delete("chatroom", "rm_name" + "=?", new String[]{roomName});
		db.delete("users", "u_uname" + "=?", new String[]{roomName});
		if (room.getMembers() != null)
			db.delete("chatroomMember", "rmmb_rname" + "=?", new String[]{roomName});
		saveRoom(room);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public void delRoomMember(String roomid, String uid) {
		StringBuffer buf = new StringBuffer();
		buf.append("delete from ").append("chatroomMember")
				.append(" where ")
				.append("rmmb_rname")
				.append("=?")
				.append(" and ").append("rmmb_uname")
				.append("=?;");

		db.execSQL(buf.toString(), new Object[]{String.valueOf(roomid), String.valueOf(uid)});
	}

	@Override
	public List<User> getUserListCanJoin(String roomName) {
		List<User> userList = new ArrayList<User>();

		StringBuffer sql = new StringBuffer();
		sql.append("select").append(" * from ")
		.append("users").append(" where ")
		.append("u_type").append("=").append(0)
		.append(" and ")
		.append("u_uname").append(" not in ")
		.append("(select ").append("rmmb_uname")
		.append(" from ").append("chatroomMember").append(" where ")
		.append("rmmb_rname").append("=?")
		.append(");");

		Cursor cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(roomName)});
		if (cursor.moveToFirst()) {
			do {
				User user = getUserFromCursor(cursor);
				userList.add(user);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return userList;
	}

	@Override
	public void updateRoomMember(String roomName, ChatroomMember member) {
		StringBuffer buf = new StringBuffer();
		buf.append("update ").append("chatroomMember").append(" set ")
		.append("rmmb_nick").append("=?")
		.append(",")
		.append("rmmb_avatar").append("=?")
		.append(",")
		.append("rmmb_role").append("=?")
		.append(" where ").append("rmmb_rname")
		.append("=?")
		.append(" and ").append("rmmb_uname")
		.append("=?")
		.append(";");

		// Role is bound as text; SQLite's column affinity decides how it is stored, and the row is
		// matched on room name and user name.
		db.execSQL(buf.toString(), new Object[]{
				member.getNick(),
				member.getAvatar(),
				String.valueOf(member.getRole()),
				String.valueOf(roomName),
				String.valueOf(member.getUname())});
	}

	@Override
	public List<ChatMsg> getChatMsgListAndSetRead(String cid) {
		List<ChatMsg> list = null;

		db.beginTransaction();
		try {
			list = getChatMsgList(cid);
			setChatMsgAsRead(cid);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		}
		db.endTransaction();

		return list;
	}

	@Override
	public void updateChatMsgStatus(int id, ChatMsg.Status status) {
		StringBuffer buf = new StringBuffer();
		buf.append("update ").append("chatmsg").append(" set ")
				.append("cm_issent").append("=").append(status.getValue())
				.append(" where ").append("cm_id").append("=").append(id)
				.append(";");
		db.execSQL(buf.toString());
	}

	@Override
	public ChatMsg getChatMsg(int id) {
		ChatMsg chatMsg = null;

		StringBuffer sql = new StringBuffer();
		sql.append("select")
		.append(" * from ")
		.append("chatmsg")
		.append(" where ")
		.append("cm_id").append("=").append(id).append(";");

		Cursor cursor = db.rawQuery(sql.toString(), null); // null 用于存放用于查询 sql 语句中的占位参数
		if (cursor.moveToNext()) {
			chatMsg = getChatMsgFromCursor(cursor);
		}

		cursor.close();
		return chatMsg;
	}

	@Override
	public void setChatMsgAsRead(int id) {
		StringBuffer sb = new StringBuffer();
		sb.append("update ")
				.append("chatmsg")
				.append(" set ")
				.append("cm_isread").append("=").append(READ)
				.append(" where ")
				.append("cm_id").append("=").append(id)
				.append(" and ")
				.append("cm_isread").append("=").append(UNREAD)
				.append(";");
		db.execSQL(sb.toString());
	}
}
