package com.valtaza.comehere.bean.chatmsg;

import com.valtaza.comehere.bean.ChatMsg;

/**
 * 通知消息（如“X 开始了位置共享”）
 */
public class NotificationChatMsg extends ChatMsg {

	/** 通知内容 */
	private String content;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** The body is the text itself, as the conversation list shows it. */
	@Override
	public String getJsonBody() {
		return content;
	}

	@Override
	public void parseJsonBody(String jsonBody) {
		this.content = jsonBody;
	}
}
