/*
 * Location message whose body is a JSON object with lat and lng; getJsonBody writes those two keys
 * and parseJsonBody reads them back through the shared Gson.
 */
package com.valtaza.comehere.bean.chatmsg;

import com.google.gson.JsonObject;
import com.valtaza.comehere.bean.ChatMsg;

/**
 * 坐标分享消息
 */
public class CoordinateChatMsg extends ChatMsg {
	protected double lat;
	protected double lng;

	public CoordinateChatMsg() {
		super();
	}
	
	/**
	 * Clone the param {@code chatMsg}.
	 * 
	 * @param chatMsg
	 */
	public CoordinateChatMsg(ChatMsg chatMsg) {
		super(chatMsg);
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	@Override
	public String getJsonBody() {
		JsonObject result = new JsonObject();
		result.addProperty("lat", lat);
		result.addProperty("lng", lng);

		return result.toString();
	}

	@Override
	public void parseJsonBody(String jsonBody) {
		CoordinateChatMsg result = GSON.fromJson(jsonBody,
				CoordinateChatMsg.class);
		// Only lat and lng are copied from the parsed object; a missing key gives 0.0, and other
		// keys are ignored.
		this.lat = result.lat;
		this.lng = result.lng;
	}
}
