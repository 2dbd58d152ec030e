package com.valtaza.comehere.bean.chatmsg;

import com.valtaza.comehere.bean.ChatMsg;

/**
 * 文本消息
 */
public class TextChatMsg extends ChatMsg {

	/** 文本内容，可含表情标记 [faceN] */
	private String content;

	public TextChatMsg() {
		super();
	}

	/**
	 * Clone the param {@code chatMsg}.
	 * 
	 * @param chatMsg
	 */
	public TextChatMsg(ChatMsg chatMsg) {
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
		// The body is plain text, not JSON, and a null content gives a null body.
		return content;
	}

	@Override
	public void parseJsonBody(String jsonBody) {
		// The raw body is stored unchanged as the content.
		this.content = jsonBody;
	}
}
