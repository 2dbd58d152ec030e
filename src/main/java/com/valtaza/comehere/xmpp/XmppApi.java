/*
 * Declares the client's XMPP operations: connection access and shutdown, registration and login,
 * roster subscriptions, password and profile changes, nearby-user lookups, group chat rooms,
 * location-sharing rooms and courier verification. XmppApiImpl implements them, mostly as blocking
 * request-reply exchanges. Nearly every method throws Exception for network, timeout or server
 * errors. Only saveFeedbackInfo and closeConnection declare none.
 */
package com.valtaza.comehere.xmpp;

import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.Chatroom;
import com.valtaza.comehere.bean.ChatroomMember;
import com.valtaza.comehere.bean.CourierInfo;
import com.valtaza.comehere.bean.ExpressInfo;
import com.valtaza.comehere.bean.MyCoordinate;
import com.valtaza.comehere.bean.NearFriend;
import com.valtaza.comehere.bean.User;

import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public interface XmppApi {

    XMPPConnection getConnection() throws Exception;

    Roster getRoster() throws Exception;

    void sendPacket(Packet packet) throws Exception;

    IQ regist(User user) throws Exception;

    /**
     * In XmppApiImpl, login and regist each call createConnection rather than reusing
     * getConnection.
     */
    boolean login(String username, String password, String resource)
            throws Exception;

    User searchUser(String uid) throws Exception;

    /**
     * subscribe asks to follow a user, while subscribed approves that user's request. Both take a
     * bare uid and append the connection's service name.
     */
    boolean subscribe(String userJid) throws Exception;

    boolean subscribed(String userJid) throws Exception;

    /**
     * Despite their parameter names, refuse and unsubscribed also take a bare uid, which the
     * implementation converts with XmppUtils.uidToJid.
     */
    void refuse(String username) throws Exception;

    void unsubscribed(String username) throws Exception;

    boolean changeUserPwd(String pwd) throws Exception;

    User getUserInfo(String username) throws Exception;

    void setUserInfo(String user) throws Exception;

    void saveFeedbackInfo(String feedbackInfo);

    List<NearFriend> getNearFriends(MyCoordinate myLoc, String action) throws Exception;

    void clearLocation() throws Exception;

    void leaveRoom(String roomName) throws Exception;

    void closeConnection();

    /**
     * @param room
     * @return room name
     * @throws Exception
     */
    String createRoom(Chatroom room) throws Exception;

    void modifyRoom(Chatroom room) throws Exception;

    void addRoomMember(String roomName, List<ChatroomMember> member) throws Exception;

    void removeRoomMember(String roomName, List<ChatroomMember> member) throws Exception;

    void removeRoomMember(String roomName, ChatroomMember removedMem) throws Exception;

    List<Chatroom> getJoinedRoom(String userJid) throws Exception;

    void sendChatMsg(ChatMsg chatMsg) throws Exception;

    void updateRoomMemberNick(String roomName, String uname, String newNick) throws Exception;

    void joinInstantRoom(String uname, String roomName) throws Exception;

    void shareLocation(ChatMsg chatMsg) throws Exception;

    void leaveInstantRoom(String uname, String roomName) throws Exception;

    void getRecipientLocation(ExpressInfo info) throws Exception;

    void uploadCourierInfo(CourierInfo courierInfo) throws Exception;

    String getVerifyStatus(String tomember) throws Exception;

}
