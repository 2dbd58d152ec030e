package com.valtaza.comehere.rest;

import com.google.gson.reflect.TypeToken;
import com.valtaza.comehere.bean.json.ImageJson;
import com.valtaza.comehere.bean.json.JsonHead;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Rest API Interface
 */
public interface Rest {

    /**
     * File type codes sent as the "filetype" upload parameter. The server tells uploads apart by
     * this number alone, so these values must match its own table.
     */
    public static final int ANY_TYPE_FILE = 0;
    public static final int IMAGE_FILE_AVATAR = 1;
    public static final int IMAGE_FILE_CHAT = 2;
    public static final int SOUND_FILE = 3;

    /**
     * Gson target type for a JSON array of strings. The anonymous TypeToken subclass keeps the
     * List<String> element type, which a plain class literal loses to erasure.
     */
    public static final Type STRING_LIST = new TypeToken<List<String>>() {}.getType();

    /**
     * @param base64
     *            base64 string
     * @param fileName
     *            file name
     * @param fileType
     *            0:any type file 1:avatar image 2:chat image 3:sound file
     * @return raw server response
     * @throws Exception
     */
    String uploadFile(String base64, String fileName, int fileType) throws Exception;

    /**
     * Just for avatar
     * 
     * @param base64
     * @param fileName
     * @param fileType
     *            0:any type file 1:avatar image 2:chat image 3:sound file
     * @param fromUserId
     * @return
     * @throws Exception
     */
    ImageJson upAvatarFile(String base64, String fileName, int fileType, String fromUserId) throws Exception;

    /**
     * Just for sound
     * 
     * @param base64
     * @param fileName
     * @return
     * @throws Exception
     */
    String upSoundFile(String base64, String fileName) throws Exception;

    /**
     * Just for image
     * 
     * @param base64
     * @param fileName
     * @param fileType
     * @return
     * @throws Exception
     */
    ImageJson upImageFile(String base64, String fileName, int fileType) throws Exception;

    /**
     * Send a request to get Sms code to a mobile number
     * 
     * @param mobile
     *            mobile number
     * @return
     * @throws Exception
     */
    JsonHead getSms(String mobile) throws Exception;

    /**
     * Check the mobile number and Sms code valid or not
     *
     * @param mobile
     *            mobile number
     * @param smsCode
     *            Sms code
     * @return head whose status tells whether the code is valid
     * @throws Exception
     */
    JsonHead smsVerify(String mobile, String smsCode) throws Exception;

    /**
     * Get version information
     *
     * @return version info
     * @throws Exception
     */
    String getVersionInfo() throws Exception;

    /**
     * Feedback contents to server
     *
     * @param mobile
     *            mobile number
     * @param content
     *            feedback content
     * @return
     * @throws Exception
     */
    String sendFeedback(String mobile, String content) throws Exception;
}
