/*
 * Voice message whose body is a JSON object with the sound url and its length.
 */
package com.valtaza.comehere.bean.chatmsg;

import com.google.gson.JsonObject;
import com.valtaza.comehere.bean.ChatMsg;

/**
 * 声音消息
 */
public class SoundChatMsg extends ChatMsg {
	
	private String url;		// 声音URL

	/**长度*/
	private long length;

	public SoundChatMsg() {
		super();
	}
	
	/**
	 * Clone the param {@code chatMsg}.
	 * 
	 * @param chatMsg
	 */
	public SoundChatMsg(ChatMsg chatMsg) {
		super(chatMsg);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	@Override
	public String getJsonBody() {
		JsonObject result = new JsonObject();
		result.addProperty("url", url);
		result.addProperty("length", length);
		
		return result.toString();
	}

	@Override
	public void parseJsonBody(String jsonBody) {
		// Gson fills a temporary SoundChatMsg, and only length and url are copied from it. A
		// missing length reads as 0 and a missing url as null.
		SoundChatMsg result = GSON.fromJson(jsonBody, SoundChatMsg.class);
		this.length = result.length;
		this.url = result.url;
	}
}
