/*
 * Implements the Rest calls as HTTP requests built from a base server address plus an endpoint
 * path, with parameters passed to HttpUtils as a map. The four upload methods all post to the same
 * upload endpoint. They differ in the filetype value, an extra username field, and how the reply
 * is decoded: returned raw, returned as the envelope's data string, or bound to ImageJson through
 * RestHelper. The SMS calls return only the status head, so a failed send or a wrong code comes
 * back as a head rather than an exception.
 */
package com.valtaza.comehere.rest;

import com.valtaza.comehere.bean.json.ImageJson;
import com.valtaza.comehere.bean.json.JsonHead;
import com.valtaza.comehere.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class RestImpl  implements Rest{

	/**
	 * Read once, when the class loads, from the comehere.server system property; endpoint paths
	 * are appended directly, so the value must end with a slash.
	 */
	public static final String SERVER_ADRESS = System.getProperty("comehere.server", "http://203.0.113.10:8080/");

	@Override
	public String uploadFile(String base64, String fileName, int fileType) throws Exception {
	    // The reply is returned unparsed with no status check, so the caller must decode the
	    // envelope itself.
	    String url = SERVER_ADRESS + "upload_serve/upload/execute.do";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("filetype", fileType);
        params.put("data", base64);
        params.put("filename", fileName);
        return HttpUtils.post(url, params);
	}

    @Override
    public ImageJson upAvatarFile(String base64, String fileName, int fileType, String fromUserId) throws Exception {
        String url = SERVER_ADRESS + "upload_serve/upload/execute.do";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("filetype", fileType);
        params.put("data", base64);
        params.put("filename", fileName);
        // Avatar uploads also send the user id as username alongside the file.
        params.put("username", fromUserId);
        String json = HttpUtils.post(url, params);
        // The data string is bound to ImageJson; a status of 1 throws with the server's message
        // instead.
        return RestHelper.parseJson(json, ImageJson.class);
    }

    @Override
    public String upSoundFile(String base64, String fileName) throws Exception {
        String url = SERVER_ADRESS + "upload_serve/upload/execute.do";
        Map<String, Object> params = new HashMap<String, Object>();
        // The filetype is fixed to SOUND_FILE (3), so callers cannot choose another type here.
        params.put("filetype", SOUND_FILE);
        params.put("data", base64);
        params.put("filename", fileName);
        String json = HttpUtils.post(url, params);
        // Returns the data string as sent by the server, without further decoding.
        return RestHelper.parseJsonData(json);
    }

    @Override
    public ImageJson upImageFile(String base64, String fileName, int fileType) throws Exception {
        String url = SERVER_ADRESS + "upload_serve/upload/execute.do";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("filetype", fileType);
        params.put("data", base64);
        params.put("filename", fileName);
        String json = HttpUtils.post(url, params);
        return RestHelper.parseJson(json, ImageJson.class);
    }

    @Override
    public JsonHead getSms(String mobile) throws Exception {
        String url = SERVER_ADRESS + "upload_serve/sendmsg/execute.do";
        Map<String, Object> params = new HashMap<String, Object>();
        // The mobile number travels under the username key, the same key the verify and feedback
        // calls use.
        params.put("username", mobile);
        String json = HttpUtils.post(url, params);
        // parseJsonHead does not throw on a failure status, so callers must check the head's
        // status.
        return RestHelper.parseJsonHead(json);
    }

    @Override
    public JsonHead smsVerify(String mobile, String smsCode) throws Exception {
        String url = SERVER_ADRESS + "upload_serve/verifymsg/execute.do";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", mobile);
        params.put("code", smsCode);
        String json = HttpUtils.post(url, params);
        return RestHelper.parseJsonHead(json);
    }

    @Override
	public String getVersionInfo() throws Exception {
        String url = SERVER_ADRESS + "upload_serve/update/execute.do";
        // This is the only call using GET, and it takes no parameters.
        String json = HttpUtils.get(url);
        return RestHelper.parseJsonData(json);
	}

    @Override
    public String sendFeedback(String mobile, String content) throws Exception {
        String url = SERVER_ADRESS + "upload_serve/feedback/execute.do";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", mobile);
        params.put("content", content);
        String json = HttpUtils.post(url, params);
        // Returns the reply's data string, or throws with msg when status is 1.
        return RestHelper.parseJsonData(json);
    }

}
