/*
 * Creates and upgrades the app's SQLite schema, keeping one database file per dbMark with tables
 * for chat messages, users, new friends, chatrooms and chatroom members, and taking column names
 * from Tables. onCreate builds the tables and then runs the same v1Tov2 step that onUpgrade runs.
 * A new database and one upgraded from version 1 therefore end up with the same users columns and
 * the same two preset rows. A single shared helper is kept until close clears it.
 */
package com.valtaza.comehere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 如果加字段，则更新版本，并在v1Tov2(SQLiteDatabase db)方法中添加"ALTER TABLE"语句
 * @v2更新内容
 * 增加了users表中快递员的字段
 * 增加了系统消息用户：快递助手, 嘿儿团队
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 2;

	/**
	 * Prefix of the database file name; getInstance appends dbMark, so each mark gets a separate
	 * database.
	 */
	private static final String DB_NAME = "comehere_";

	private static DBHelper mDBHelper;

	private DBHelper(Context context, String dbMark) {
		super(context, DB_NAME + dbMark, null, DB_VERSION);
	}

	/**
	 * The first call fixes the dbMark; later calls return that helper whatever mark they pass,
	 * until close resets mDBHelper to null.
	 */
	public static synchronized DBHelper getInstance(Context context,
			String dbMark) {
		if (mDBHelper == null) {
			mDBHelper = new DBHelper(context, dbMark);
		}
		return mDBHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 聊天消息表
		ContentValues cv1 = new ContentValues();
		cv1.put(Tables.T_ChatMsg.F_ID, "INTEGER");
		cv1.put(Tables.T_ChatMsg.F_CID, "TEXT");
		cv1.put(Tables.T_ChatMsg.F_UNAME, "TEXT");
		cv1.put(Tables.T_ChatMsg.F_BODY, "TEXT");
		cv1.put(Tables.T_ChatMsg.F_CTYPE, "INTEGER");
		cv1.put(Tables.T_ChatMsg.F_TIME, "INTEGER");
		cv1.put(Tables.T_ChatMsg.F_CHATTYPE, "INTEGER");
		cv1.put(Tables.T_ChatMsg.F_ISCOME, "INTEGER");
		cv1.put(Tables.T_ChatMsg.F_ISREAD, "INTEGER");
		cv1.put(Tables.T_ChatMsg.F_ISSENT, "INTEGER");

		// cm_id becomes INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns message ids and does
		// not reuse them.
		DBUtils.createTable(db, Tables.T_ChatMsg.T_NAME, cv1,
				Tables.T_ChatMsg.F_ID, true);

		// 用户表
		StringBuffer sb2 = new StringBuffer();
		// Built by hand rather than through the ContentValues helper because u_priority needs a
		// DEFAULT 0 clause, which that helper cannot emit.
		sb2.append("create table if not exists ").append(Tables.T_Users.T_NAME)
				.append("(");
		sb2.append(Tables.T_Users.F_UNAME).append(" text primary key,");
		sb2.append(Tables.T_Users.F_NICK).append(" text,");
		sb2.append(Tables.T_Users.F_SEX).append(" integer,");
		sb2.append(Tables.T_Users.F_BIRTHDAY).append(" text,");
		sb2.append(Tables.T_Users.F_TYPE).append(" integer,");
		sb2.append(Tables.T_Users.F_EMAIL).append(" text,");
		sb2.append(Tables.T_Users.F_MOBILE).append(" text,");
		sb2.append(Tables.T_Users.F_AVATAR).append(" text,");
		sb2.append(Tables.T_Users.F_HDAVATAR).append(" text,");
		sb2.append(Tables.T_Users.F_GROUP).append(" integer,");
		sb2.append(Tables.T_Users.F_SIGNATURE).append(" text,");
		sb2.append(Tables.T_Users.F_PROVINCE).append(" text,");
		sb2.append(Tables.T_Users.F_CITY).append(" text,");
		sb2.append(Tables.T_Users.F_PRIO).append(" integer default 0")
				.append(");");
		DBUtils.createTable(db, sb2.toString());

		// 新朋友表
		ContentValues cv3 = new ContentValues();
		cv3.put(Tables.T_NewFriend.F_UID, "TEXT");
		cv3.put(Tables.T_NewFriend.F_NAME, "TEXT");
		cv3.put(Tables.T_NewFriend.F_AVATAR, "TEXT");
		cv3.put(Tables.T_NewFriend.F_STATUS, "INTEGER");
		cv3.put(Tables.T_NewFriend.F_MSG, "TEXT");
		DBUtils.createTable(db, Tables.T_NewFriend.T_NAME, cv3,
				Tables.T_NewFriend.F_UID);

		// 聊天室表
		ContentValues cv4 = new ContentValues();
		cv4.put(Tables.T_Chatroom.F_NAME, "TEXT");
		cv4.put(Tables.T_Chatroom.F_UNAME, "TEXT");
		cv4.put(Tables.T_Chatroom.F_NICK, "TEXT");
		cv4.put(Tables.T_Chatroom.F_AVATAR, "TEXT");
		cv4.put(Tables.T_Chatroom.F_DESC, "TEXT");
		DBUtils.createTable(db, Tables.T_Chatroom.T_NAME, cv4,
				Tables.T_Chatroom.F_NAME);

		// 聊天室用户表
		StringBuffer sb5 = new StringBuffer();
		// There is no primary key here, so the schema does not stop the same room and user pair
		// from being stored twice.
		sb5.append("create table if not exists ")
				.append(Tables.T_ChatroomMember.T_NAME).append("(");
		sb5.append(Tables.T_ChatroomMember.F_RNAME).append(" TEXT,");
		sb5.append(Tables.T_ChatroomMember.F_UNAME).append(" TEXT,");
		sb5.append(Tables.T_ChatroomMember.F_NICK).append(" TEXT,");
		sb5.append(Tables.T_ChatroomMember.F_AVATAR).append(" TEXT,");
		sb5.append(Tables.T_ChatroomMember.F_ROLE).append(" INTEGER").append(
				");");
		DBUtils.createTable(db, sb5.toString());

		// Applies the version 2 changes to the new tables at once; without it a fresh database
		// would lack u_iscourier and the preset users.
		v1Tov2(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("========="+oldVersion +"=============="+newVersion);
		// 更新表
		if (oldVersion != newVersion && newVersion > 1) {
			v1Tov2(db);
		}
		
	}
	
	/**
	 * Must run only once per database: a second run would hit the existing u_iscourier column and
	 * the primary keys of the two inserted rows, and execSQL would throw.
	 */
	private void v1Tov2(SQLiteDatabase db) {
		String sql = "ALTER TABLE " + Tables.T_Users.T_NAME + " ADD COLUMN "
				+ Tables.T_Users.F_ISCOURIER + " INTEGER DEFAULT 0";
		db.execSQL(sql);
		// The preset rows set only user name, nick, type -1 and avatar path; the other columns
		// stay null, and u_priority and u_iscourier take their default of 0.
		sql = "INSERT INTO " + Tables.T_Users.T_NAME + " ("
				+ Tables.T_Users.F_UNAME + ", " + Tables.T_Users.F_NICK + ", " + Tables.T_Users.F_TYPE + ", " + Tables.T_Users.F_AVATAR + ") "
				+ "VALUES (\"10000000001\", \"快递助手\",-1, \"/default_user_avatar/express.png\")";
		db.execSQL(sql);
		sql = "INSERT INTO " + Tables.T_Users.T_NAME + " ("
				+ Tables.T_Users.F_UNAME + ", " + Tables.T_Users.F_NICK + ", " + Tables.T_Users.F_TYPE + ", " + Tables.T_Users.F_AVATAR + ") "
				+ "VALUES (\"10000000000\", \"嘿儿团队\", -1, \"/default_user_avatar/teamheier.png\")";
		db.execSQL(sql);
	}

	@Override
	public void close() {
		// Closes the open database and drops the singleton so the next getInstance can open
		// another dbMark.
		super.close();
		mDBHelper = null;
	}
}
