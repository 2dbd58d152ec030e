/*
 * Holds the SQLite table and column names for the db package, one nested class per table, with
 * each column prefixed by its table's short tag. Changing a value renames nothing in existing
 * databases, so the new string would no longer match the stored columns.
 */
package com.valtaza.comehere.db;

public final class Tables {

	/**
	 * Package-private, so only db classes read these names; F_ID is the autoincrement key that
	 * DBHelper sets up.
	 */
	static class T_ChatMsg {
		static final String T_NAME = "chatmsg";
		static final String F_ID = "cm_id";
		static final String F_CID = "cm_cid";
		static final String F_UNAME = "cm_uid";
		static final String F_BODY = "cm_body";
		static final String F_CTYPE = "cm_ctype";
		static final String F_TIME = "cm_time";
		static final String F_CHATTYPE = "cm_chatType";
		static final String F_ISCOME = "cm_iscome";
		static final String F_ISREAD = "cm_isread";
		static final String F_ISSENT = "cm_issent";

		// 以下为虚拟字段
		static final String VF_TIPS = "cm_newTips";
	}

	static class T_Users {
		static final String T_NAME = "users";
		static final String F_UNAME = "u_uname";
		static final String F_NICK = "u_nick";
		static final String F_SEX = "u_sex";
		/**
		 * The stored column name is exactly u_brithday, so queries must use this constant rather
		 * than retyping the name.
		 */
		static final String F_BIRTHDAY = "u_brithday";
		static final String F_TYPE = "u_type";
		static final String F_EMAIL = "u_email";
		static final String F_MOBILE = "u_mobile";
		static final String F_AVATAR = "u_avatar";
		static final String F_HDAVATAR = "u_hdavatar";
		static final String F_GROUP = "u_group";
		static final String F_SIGNATURE = "u_signature";
		static final String F_PROVINCE = "u_province";
		static final String F_CITY = "u_city";
		static final String F_PRIO = "u_priority";
		/**
		 * Not part of onCreate's users statement; DBHelper.v1Tov2 adds it with ALTER TABLE and a
		 * default of 0.
		 */
		static final String F_ISCOURIER = "u_iscourier"; // 是否是快递员
	}

	static class T_NewFriend {
		static final String T_NAME = "newFriend";
		/**
		 * Primary key of the newFriend table, so there is one row per user id.
		 */
		static final String F_UID = "nf_uid";
		static final String F_NAME = "nf_name";
		static final String F_AVATAR = "nf_avatar";
		static final String F_STATUS = "nf_status";
		static final String F_MSG = "nf_msg";
	}

	static class T_Chatroom {
		static final String T_NAME = "chatroom";
		/**
		 * Primary key of the chatroom table.
		 */
		static final String F_NAME = "rm_name";
		static final String F_UNAME = "rm_uname";
		static final String F_NICK = "rm_nick";
		static final String F_AVATAR = "rm_avatar";
		static final String F_DESC = "rm_desc";
	}

	static class T_ChatroomMember {
		static final String T_NAME = "chatroomMember";
		static final String F_RNAME = "rmmb_rname";
		static final String F_UNAME = "rmmb_uname";
		static final String F_NICK = "rmmb_nick";
		static final String F_AVATAR = "rmmb_avatar";
		static final String F_ROLE = "rmmb_role";
	}

}
