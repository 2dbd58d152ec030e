/*
 * Decodes server replies shaped as an object with an integer "status", a string "msg" and a "data"
 * string, either into a status-and-message head or into the data payload. parseJson chains the two
 * steps: the envelope is checked and its data string pulled out, then Gson binds that string to
 * the requested type.
 */
package com.valtaza.comehere.rest;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.valtaza.comehere.bean.json.JsonHead;

import java.io.StringReader;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class RestHelper {
    public static final int SUCCESS = 0, FAILD = 1;
    protected static final String TAG = RestHelper.class.getSimpleName();
    private static Gson gson = new Gson();

    private static final String STATUS = "status";
    private static final String MSG = "msg";
    private static final String DATA = "data";

    /**
     * A status of 1 throws with the server's msg; for example
     * {"status":0,"msg":"ok","data":"{...}"} yields the inner data string parsed as the given
     * type.
     */
    public static <T> T parseJson(String json, Type type) throws Exception {
        String data = parseJsonData(json);
        return parseJsonData(data, type);
    }

    /**
     * A missing status or msg raises JSONException; status is set true only for 0, and any other
     * value leaves the head's own default.
     */
    public static JsonHead parseJsonHead(String json) throws JSONException {
        JSONObject js = new JSONObject(json);
        int status = js.getInt(STATUS);
        String msg = js.getString(MSG);
        JsonHead jh = new JsonHead();
        if (status == SUCCESS) {
            jh.setStatus(true);
        }
        jh.setMsg(msg);
        return jh;
    }

    public static <T> T parseJsonData(String data, Type type) throws JSONException {
        // Lenient mode lets Gson accept loosely formed JSON in the data string.
        JsonReader jsonReader = new JsonReader(new StringReader(data));
        jsonReader.setLenient(true);
        return gson.fromJson(jsonReader, type);
    }

    /**
     * Only status 1 raises; any other non-zero status still returns the data string, and a missing
     * data key raises JSONException.
     */
    public static String parseJsonData(String json) throws Exception {
        JSONObject js = new JSONObject(json);
        int status = js.getInt(STATUS);
        String msg = js.getString(MSG);
        if (status == FAILD) {
            throw new Exception(msg);
        }
        return js.getString(DATA);
    }

}
