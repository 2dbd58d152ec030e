/*
 * Image message whose JSON body holds dimensions, remote URLs and local file paths; getJsonBody
 * builds it with Gson's JsonObject while parseJsonBody reads it back with org.json.
 */
package com.valtaza.comehere.bean.chatmsg;

import com.google.gson.JsonObject;
import com.valtaza.comehere.bean.ChatMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageChatMsg extends ChatMsg {
	private int width;
	private int height;
	private String thumbUrl;
	private String url;
	/**
	 * Local paths are written into the body like the URLs unless they are set to null first.
	 */
	private String path;
	private String thumbPath;

	public ImageChatMsg() {
		super();
	}
	
	/**
	 * Clone the param {@code chatMsg}.
	 * 
	 * @param chatMsg
	 */
	public ImageChatMsg(ChatMsg chatMsg) {
		super(chatMsg);
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	@Override
	public String getJsonBody() {
		JsonObject result = new JsonObject();
		result.addProperty("width", width);
		result.addProperty("height", height);
		result.addProperty("url", url);
		result.addProperty("thumbUrl", thumbUrl);
		// Null strings are written as JSON null, which parseJsonBody turns back into Java null.
		result.addProperty("path", path);
		result.addProperty("thumbPath", thumbPath);

		return result.toString();
	}

	@Override
	public void parseJsonBody(String jsonBody) {
		try {
			JSONObject jsonObject = new JSONObject(jsonBody);
			// getInt throws when a key is missing or not a number. The catch then ends the parse,
			// so fields set before the failure keep their new values and later ones keep their old
			// values. For example, a body without height sets width but leaves height and all four
			// strings unchanged.
			this.width = jsonObject.getInt("width");
			this.height = jsonObject.getInt("height");

			// A JSON null read with getString comes back as the text "null", so it is read as null.
			this.thumbUrl = jsonObject.isNull("thumbUrl") ? null : jsonObject.getString("thumbUrl");
			this.url = jsonObject.isNull("url") ? null : jsonObject.getString("url");
			this.thumbPath = jsonObject.isNull("thumbPath") ? null : jsonObject.getString("thumbPath");
			this.path = jsonObject.isNull("path") ? null : jsonObject.getString("path");
		} catch (JSONException e) {

		}
	}
}
