package com.valtaza.comehere.bean.chatmsg;

import com.valtaza.comehere.bean.ChatMsg;

/**
 * 通知消息（如“X 开始了位置共享”），正文与文本消息一样是文字本身
 */
public class NotificationChatMsg extends TextChatMsg {

	/**
	 * Body handling is inherited from TextChatMsg; only the class differs.
	 */
	public NotificationChatMsg() {
		super();
	}

	/**
	 * Clone the param {@code chatMsg}.
	 * 
	 * @param chatMsg
	 */
	public NotificationChatMsg(ChatMsg chatMsg) {
		super(chatMsg);
	}
}
