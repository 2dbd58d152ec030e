/*
 * Chat message that carries a position plus a name, phone, location text and an optional avatar.
 * getJsonBody writes the inherited lat and lng and these four fields as one JSON object, and
 * parseJsonBody reads that JSON back through Gson into the same six fields, so both methods must
 * change together.
 */
package com.valtaza.comehere.bean.chatmsg;

import com.google.gson.JsonObject;
import com.valtaza.comehere.bean.ChatMsg;

/**
 * 位置消息（快递助手发来的快递员位置）
 */
public class LocationChatMsg extends CoordinateChatMsg {
	private String name;		// 名称
	private String phone;		// 电话
	private String location;	// 位置描述
	private String avatar;		// 头像，可为空

	public LocationChatMsg() {
		super();
	}

	/**
	 * Clone the param {@code chatMsg}.
	 * 
	 * @param chatMsg
	 */
	public LocationChatMsg(ChatMsg chatMsg) {
		super(chatMsg);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	@Override
	public String getJsonBody() {
		JsonObject result = new JsonObject();
		result.addProperty("lat", lat);
		result.addProperty("lng", lng);
		result.addProperty("name", name);
		result.addProperty("phone", phone);
		result.addProperty("location", location);
		result.addProperty("avatar", avatar);

		return result.toString();
	}

	@Override
	public void parseJsonBody(String jsonBody) {
		// Gson fills a fresh instance whose fields are then copied here. A key absent from the
		// JSON overwrites the current value with the fresh instance's value, and a null jsonBody
		// makes fromJson return null, so the copy throws NullPointerException.
		LocationChatMsg result = GSON.fromJson(jsonBody, LocationChatMsg.class);
		this.lat = result.lat;
		this.lng = result.lng;
		this.name = result.name;
		this.phone = result.phone;
		this.location = result.location;
		this.avatar = result.avatar;
	}
}
