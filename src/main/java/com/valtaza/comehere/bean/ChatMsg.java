/*
 * Base chat message that holds the fields shared by every body type and converts to and from Smack
 * Message packets. toMessage and toInstantMessage put the body type number in the packet subject
 * and the subclass's getJsonBody output in the packet body. fromMessage reads the subject back as
 * the body type and fills the header fields, leaving the body to subclasses that override
 * getJsonBody and parseJsonBody. The copy constructor builds a subclass from a base message, and
 * clone gives a shallow copy of the same runtime class.
 */
package com.valtaza.comehere.bean;

import com.google.gson.Gson;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.xmpp.XmppUtils;

import java.io.Serializable;

import org.jivesoftware.smack.packet.Message;

/**
 * 聊天消息基类
 */
public class ChatMsg implements Serializable, Cloneable {
	/**
	 * One Gson instance shared by subclasses' parseJsonBody; Gson instances may be used from
	 * several threads.
	 */
	protected static final Gson GSON = new Gson();
	
	private int id;					// ID
	private String cid;				// 会话ID
	private String uname;				// 发送者
	private int bodyType;			// 消息内容类型
	private long time;				// 消息时间
	private int chatType;			// 消息类型
	private boolean isCome;			// 是否为收到的消息
	/**
	 * New messages default to read and SUCCESS; fromMessage sets incoming ones to unread.
	 */
	private boolean isRead = true;	// 消息是否已读
	private Status status = Status.SUCCESS;	// 消息状态

	public ChatMsg() {
	}
	
	/**
	 * Clone the param {@code chatMsg}.
	 * 
	 * @param chatMsg
	 */
	public ChatMsg(ChatMsg chatMsg) {
		// Copies only the base fields; a subclass built this way keeps default body fields until
		// they are set or parsed.
		this.id = chatMsg.id;
		this.cid = chatMsg.cid;
		this.uname = chatMsg.uname;
		this.bodyType = chatMsg.bodyType;
		this.time = chatMsg.time;
		this.chatType = chatMsg.chatType;
		this.isCome = chatMsg.isCome;
		this.isRead = chatMsg.isRead;
		this.status = chatMsg.status;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uid) {
		this.uname = uid;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isCome() {
		return isCome;
	}

	public void setCome(boolean isCome) {
		this.isCome = isCome;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public int getBodyType() {
		return bodyType;
	}

	public void setBodyType(int bodyType) {
		this.bodyType = bodyType;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/* Overrides */

	public String getJsonBody() {
		// A base message has no body; subclasses return their fields as JSON, which toMessage
		// places in the packet body.
		return null;
	}

	public void parseJsonBody(String jsonBody) {
	}

	/**
	 * Convert the {@code ChatMsg} to {@code Message}
	 * 
	 * @return {@code Message}
	 */
	public Message toMessage() {
		Message toSendMsg = null;
		// chatType picks the recipient address: CHAT treats cid as a user id, GROUPCHAT as a room
		// id.
		switch (chatType) {
		case ChatType.CHAT: // single
			toSendMsg = new Message(XmppUtils.uidToJid(cid), Message.Type.chat);
			break;
		case ChatType.GROUPCHAT: // group
			toSendMsg = new Message(XmppUtils.ridToJid(cid),
					Message.Type.groupchat);
			break;
		}
		// The subject carries the body type as decimal text, e.g. SOUND becomes "2", which
		// fromMessage parses back with Integer.parseInt.
		toSendMsg.setSubject(bodyType + "");
		toSendMsg.setBody(getJsonBody());

		return toSendMsg;
	}

	/**
	 * Convert the {@code ChatMsg} to instant {@code Message}
	 * 
	 * @return instant {@code Message}
	 */
	public Message toInstantMessage() {
		Message toSendMsg = null;
		switch (chatType) {
		case ChatType.CHAT: // single
			toSendMsg = new Message(XmppUtils.uidToJid(cid), Message.Type.chat);
			break;
		case ChatType.GROUPCHAT: // group
			// Unlike toMessage, a group message goes to the address from roomNameToInstantJid,
			// with cid taken as a room name.
			toSendMsg = new Message(XmppUtils.roomNameToInstantJid(cid),
					Message.Type.groupchat);
			break;
		}
		toSendMsg.setSubject(bodyType + "");
		toSendMsg.setBody(getJsonBody());

		return toSendMsg;
	}

	/**
	 * Convert the {@code Message} to {@code ChatMsg}
	 * 
	 * @param message
	 * @return {@code ChatMsg} or null
	 */
	public static ChatMsg fromMessage(final Message message) {
		ChatMsg receiveMsg = null;
		String subject = message.getSubject();
		// A packet with no subject carries no body type and yields null.
		if (subject == null || subject.equals("")) {
			return receiveMsg;
		}
		// A non-numeric subject makes parseInt throw NumberFormatException out of this method.
		int bodyType = Integer.parseInt(subject);
		String from = message.getFrom();
		receiveMsg = new ChatMsg();
		receiveMsg.setCid(Utils.getChatName(from));	// set target id
		receiveMsg.setBodyType(bodyType);
		// The time is the local receive time, not any time carried in the packet.
		receiveMsg.setTime(System.currentTimeMillis());
		receiveMsg.setCome(true);
		receiveMsg.setRead(false);
		receiveMsg.setStatus(Status.SUCCESS);		// success
		// For packet types other than chat and groupchat, chatType stays 0 (CHAT) and uname stays
		// null.
		switch (message.getType()) {
		case chat:
			// set chat type
			receiveMsg.setChatType(ChatType.CHAT);
			// set user name
			receiveMsg.setUname(Utils.getChatName(from));
			break;

		case groupchat:
			// set chat type
			receiveMsg.setChatType(ChatType.GROUPCHAT);
			// set user name
			receiveMsg.setUname(Utils.getMemberNameFromJid(from));
			break;

		default:
			break;
		}

		return receiveMsg;
	}

	@Override
	public String toString() {
		return "ChatMsg [id=" + id + ", cid=" + cid + ", uname=" + uname
				+ ", bodyType=" + bodyType + ", time=" + time + ", chatType="
				+ chatType + ", isCome=" + isCome + ", isRead=" + isRead
				+ ", status=" + status + ", getJsonBody()=" + getJsonBody()
				+ "]";
	}
	
	@Override
	public ChatMsg clone() {
		ChatMsg chatMsg = null;
		try {
			// Object.clone copies field by field, so the copy has the same runtime subclass and
			// shares referenced objects such as a map. Because the class is Cloneable, the catch
			// does not run.
			chatMsg = (ChatMsg) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return chatMsg;
	}

	/* Sub classes */

	public static final class BodyType {
		public static final int NOTIFICATION = -1;//通知类型消息
		public static final int TEXT = 0;
		public static final int IMAGE = 1;
		public static final int SOUND = 2;
		public static final int COORDINATE = 3;
		public static final int COMEHERE = 4;
		public static final int COMEHERE_OVER = 5;
		public static final int INTEREST_POINT = 6;
		public static final int INTEREST_POINT_CONFIRM = 7;
		public static final int INTEREST_POINT_CANCEL = 8;
		public static final int LOCATION = 9;
		
	}

	public static final class ChatType {
		public static final int CHAT = 0;
		public static final int GROUPCHAT = 1;
		public static final int DELIVERY = 2;
	}

	/**
	 * {@code ChatMsg} state<br>
	 * FAIL-0,SUCCESS-1,INPROCESS-2,TOPROCESS-3
	 */
	public enum Status {
		/**
		 * Int codes that getValue and valueOf(int) map between.
		 */
		FAIL(0), SUCCESS(1), INPROCESS(2), TOPROCESS(3);
		private int value;

		private Status(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Inverse of getValue for 0 to 2; any other int, such as 3 or -1, maps to TOPROCESS.
		 */
		public static Status valueOf(int value) {
			switch (value) {
			case 0:
				return FAIL;
			case 1:
				return SUCCESS;
			case 2:
				return INPROCESS;
			}
			return TOPROCESS;
		}
	}
}
