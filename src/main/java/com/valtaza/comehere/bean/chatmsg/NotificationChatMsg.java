package com.valtaza.comehere.bean.chatmsg;

import com.google.gson.JsonObject;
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

	@Override
	public String getJsonBody() {
		JsonObject result = new JsonObject();
		result.addProperty("content", content);

		return result.toString();
	}

	@Override
	public void parseJsonBody(String jsonBody) {
		NotificationChatMsg result = GSON.fromJson(jsonBody, NotificationChatMsg.class);
		this.content = result.content;
	}
}
