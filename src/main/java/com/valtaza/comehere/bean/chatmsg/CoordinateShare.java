/*
 * Coordinate message that also carries a map from string keys to integers, written as a nested
 * chatIdMap object beside lat and lng.
 */
package com.valtaza.comehere.bean.chatmsg;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class CoordinateShare extends CoordinateChatMsg {
	private Map<String,Integer> chatIdMap;

	public Map<String, Integer> getChatIdMap() {
		return chatIdMap;
	}

	public void setChatIdMap(Map<String, Integer> chatIdMap) {
		this.chatIdMap = chatIdMap;
	}
	
	@Override
	public String getJsonBody() {
		JsonObject result = new JsonObject();
		result.addProperty("lat", lat);
		result.addProperty("lng", lng);
		Gson gson = new Gson();
		// A null map becomes JSON null.
		JsonElement jsonElement = gson.toJsonTree(chatIdMap);
		
		result.add("chatIdMap", jsonElement);

		return result.toString();
	}
	
	@Override
	public void parseJsonBody(String jsonBody) {
		super.parseJsonBody(jsonBody);
		// The body is parsed twice: super reads lat and lng, and this pass takes only chatIdMap,
		// which is null when the key is absent.
		this.chatIdMap = GSON.fromJson(jsonBody, CoordinateShare.class).chatIdMap;
	}
}
