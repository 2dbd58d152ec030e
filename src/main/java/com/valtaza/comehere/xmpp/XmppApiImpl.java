/*
 * Implements the XMPP operations over Smack, mostly by filling a BaseIQ with an element name, a
 * namespace, an action and a data string (often JSON from GSON). The BaseIQ goes to
 * XmppUtils.sendIQ, which blocks until the matching reply arrives or the timeout passes. Most
 * calls use the shared connection from XmppHelper.getInstance().getConnection(), while regist and
 * login each call createConnection first. Roster and presence methods work on bare uids turned
 * into JIDs. The location-sharing room methods use Smack's multi-user chat directly.
 */
package com.valtaza.comehere.xmpp;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.Chatroom;
import com.valtaza.comehere.bean.ChatroomMember;
import com.valtaza.comehere.bean.CourierInfo;
import com.valtaza.comehere.bean.ExpressInfo;
import com.valtaza.comehere.bean.MyCoordinate;
import com.valtaza.comehere.bean.NearFriend;
import com.valtaza.comehere.bean.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.search.UserSearchManager;

public class XmppApiImpl implements XmppApi {

    /**
     * One shared Gson instance serializes the JSON payloads sent as IQ data and parses the
     * replies; getUserInfo is the exception and makes its own.
     */
    public static final Gson GSON = new Gson();

    public XmppApiImpl() {
        super();

    }

    @Override
    public XMPPConnection getConnection() throws Exception {
        return XmppHelper.getInstance().getConnection();
    }
    
    @Override
    public void sendPacket(Packet packet) throws Exception {
        getConnection().sendPacket(packet);
    }

    @Override
    public IQ regist(User user) throws Exception {

        // Registration goes over a fresh connection from createConnection, not the one returned by
        // getConnection.
        XMPPConnection conn = XmppHelper.getInstance().createConnection();
        Registration reg = new Registration();
        reg.setType(IQ.Type.SET);
        reg.setTo(conn.getServiceName());
        // LinkedHashMap keeps the registration fields in the order they are put. sex is sent as
        // its decimal string.
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("username", user.getUname());
        attributes.put("password", user.getPwd());
        attributes.put("name", user.getNick());
        attributes.put("sex", String.valueOf(user.getSex()));
        reg.setAttributes(attributes);
        // The collector is created before sending and filters on this packet ID and IQ type. That
        // way a reply that arrives quickly is still captured, and unrelated IQs are ignored.
        PacketFilter filter = new AndFilter(
                new PacketIDFilter(reg.getPacketID()), new PacketTypeFilter(
                        IQ.class));
        PacketCollector collector = conn.createPacketCollector(filter);
        conn.sendPacket(reg);
        // nextResult waits up to Smack's reply timeout and yields null if nothing arrives. The
        // result is returned unchecked, so callers get null on timeout and an IQ of type ERROR
        // when the server refuses.
        IQ result = (IQ) collector.nextResult(SmackConfiguration
                .getPacketReplyTimeout());
        collector.cancel();
        return result;
    }

    @Override
    public boolean login(String username, String password, String res)
            throws Exception {
        XMPPConnection conn = XmppHelper.getInstance().createConnection();
        // A failed login throws out of this method. So the connected flag is set only after a
        // successful login, and true is the only value ever returned.
        conn.login(username, password, res);
        App.getInstance().setXmppConnected(true);
        return true;
    }

    @Override
    public User searchUser(String uid) throws Exception {
        User user = null;
        // The search service address is the search subdomain of the connected service; for
        // example, service comehere gives host search.comehere.
        String host = "search." + getConnection().getServiceName();
        UserSearchManager search = new UserSearchManager(getConnection());
        Form searchForm = search.getSearchForm(host);

        Form answerForm = searchForm.createAnswerForm();
        // The answer form asks the service to match on the Username field, with uid as the search
        // text.
        answerForm.setAnswer("Username", true);
        answerForm.setAnswer("search", uid);
        ReportedData data = search.getSearchResults(answerForm, host);

        if (data != null) {
            Iterator<ReportedData.Row> it = data.getRows();
            // Only the first returned row is examined. A user is built only if that row's Username
            // equals uid exactly, so partial matches or no rows give null.
            if (it.hasNext()) {
                ReportedData.Row row = it.next();
                String foundUid = row.getValues("Username").next().toString();
                String nick = row.getValues("name").next().toString();
                if (foundUid.equals(uid)) {
                    user = new User();
                    user.setNick(nick);
                    user.setUname(uid);
                }
            }
        }
        return user;
    }

    @Override
    public boolean subscribe(String userJid) throws Exception {
        // Turns a bare uid into a JID with the connection's service name, so u1 on service
        // comehere becomes u1@comehere. createEntry then adds the roster item with no nickname or
        // groups and sends the subscription request.
        userJid = userJid + "@" + getConnection().getServiceName();
        getRoster().createEntry(userJid, null, null);
        return true;
    }

    @Override
    public boolean subscribed(String userJid) throws Exception {
        userJid = userJid + "@" + getConnection().getServiceName();
        // A subscribed presence approves the other user's pending request to see this user's
        // presence.
        Presence presence = new Presence(Presence.Type.subscribed);
        presence.setTo(userJid);
        getConnection().sendPacket(presence);
        return true;
    }

    @Override
    public void refuse(String userJid) throws Exception {
        // An unsubscribed presence declines or revokes the other user's subscription. The JID
        // comes from XmppUtils.uidToJid's fixed server name, not from the connection's service
        // name.
        Presence presence = new Presence(Presence.Type.unsubscribed);
        presence.setTo(XmppUtils.uidToJid(userJid));
        getConnection().sendPacket(presence);
        return;
    }

    @Override
    public void unsubscribed(String userJid) throws Exception {
        Roster roster = getConnection().getRoster();
        RosterEntry entry = roster.getEntry(XmppUtils.uidToJid(userJid));
        // A uid with no roster entry is ignored rather than raising an error.
        if (entry != null) {
            roster.removeEntry(entry);
        }
    }

    @Override
    public Roster getRoster() throws Exception {
        return getConnection().getRoster();
    }

    @Override
    public boolean changeUserPwd(String pwd) throws Exception {
        getConnection().getAccountManager().changePassword(pwd);
        return true;
    }

    @Override
    public User getUserInfo(String username) throws Exception {
        XMPPConnection conn = getConnection();
        // The request is a GET with action query and the username as data. The reply data is JSON
        // mapped onto User, and null reply data gives a null User.
        BaseIQ iq = new BaseIQ();
        iq.setElementName("user");
        iq.setNamespace("com.valtaza.comehere.user#info");
        iq.setType(IQ.Type.GET);
        iq.setAction("query");
        iq.setData(username);
        String result = XmppUtils.sendIQ(conn, iq);
        User user = new Gson().fromJson(result, User.class);
        return user;
    }

    @Override
    public void setUserInfo(String data) throws Exception {
        BaseIQ iq = new BaseIQ();
        iq.setElementName("user");
        iq.setNamespace("com.valtaza.comehere.user#info");
        iq.setType(IQ.Type.SET);
        iq.setAction("update");
        iq.setData(data);
        XmppUtils.sendIQ(getConnection(), iq);
    }

    @Override
    public void saveFeedbackInfo(String feedbackInfo) {

    }

    @Override
    public List<NearFriend> getNearFriends(MyCoordinate myLoc, String action)
            throws Exception {
        List<NearFriend> nearFriends = new ArrayList<NearFriend>();
        // The coordinate is sent as JSON, the caller's action string is passed through as the IQ
        // action, and the reply is parsed as a JSON array.
        String data = GSON.toJson(myLoc);
        BaseIQ iq = new BaseIQ();
        iq.setElementName("nearby");
        iq.setNamespace("com.valtaza.comehere.nearby#user");
        iq.setType(IQ.Type.GET);
        iq.setAction(action);
        iq.setData(data);
        String result = XmppUtils.sendIQ(getConnection(), iq);
        // The anonymous TypeToken subclass keeps the generic type List<NearFriend> for Gson. The
        // empty list created above is replaced, so null reply data yields null rather than an
        // empty list.
        nearFriends = GSON.fromJson(result,
                new TypeToken<List<NearFriend>>() {
                }.getType());
        return nearFriends;
    }

    @Override
    public void clearLocation() throws Exception {
        BaseIQ iq = new BaseIQ();
        iq.setElementName("nearby");
        iq.setNamespace("com.valtaza.comehere.nearby#user");
        iq.setType(IQ.Type.SET);
        iq.setAction("delete");
        // Asks the nearby service to delete, passing the current uid from App.getUid() as data.
        iq.setData(App.getUid());
        XmppUtils.sendIQ(getConnection(), iq);
    }

    @Override
    public void leaveRoom(String roomName) throws Exception {
        BaseIQ iq = new BaseIQ();
        iq.setType(IQ.Type.SET);
        iq.setElementName("groupchat");
        iq.setNamespace("com.valtaza.comehere.muc#member");
        iq.setAction("exit");
        iq.setData(roomName);
        XmppUtils.sendIQ(getConnection(), iq);
    }

    @Override
    public void closeConnection() {
        try {
            // Any failure, including one from getConnection, is printed and swallowed, so closing
            // never throws.
            getConnection().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String createRoom(Chatroom room) throws Exception {
        String data = GSON.toJson(room);
        // No IQ type is set here, so the packet goes out with whatever type BaseIQ starts with.
        // The reply data is returned as is.
        BaseIQ iq = new BaseIQ();
        iq.setElementName("groupchat");
        iq.setNamespace("com.valtaza.comehere.muc");
        iq.setAction("create");
        iq.setData(data);
        String result = XmppUtils.sendIQ(getConnection(), iq);
        return result;
    }

    @Override
    public void modifyRoom(Chatroom room) throws Exception {
        String data = GSON.toJson(room);
        BaseIQ iq = new BaseIQ();
        iq.setElementName("groupchat");
        iq.setNamespace("com.valtaza.comehere.muc");
        iq.setAction("update");
        iq.setData(data);
        XmppUtils.sendIQ(getConnection(), iq);
    }

    @Override
    public void addRoomMember(String roomName, List<ChatroomMember> member)
            throws Exception {
        // The members are wrapped in a Chatroom that holds only the name and the list, so the JSON
        // carries just the room name and the given members.
        Chatroom room = new Chatroom();
        room.setName(roomName);
        room.setMembers(member);
        String data = GSON.toJson(room);
        BaseIQ iq = new BaseIQ();
        iq.setElementName("groupchat");
        iq.setNamespace("com.valtaza.comehere.muc#member");
        iq.setAction("add");
        iq.setData(data);
        XmppUtils.sendIQ(getConnection(), iq);
    }

    @Override
    public void removeRoomMember(String roomName, List<ChatroomMember> member)
            throws Exception {
        Chatroom room = new Chatroom();
        room.setName(roomName);
        room.setMembers(member);
        String data = GSON.toJson(room);
        BaseIQ iq = new BaseIQ();
        iq.setElementName("groupchat");
        iq.setNamespace("com.valtaza.comehere.muc#member");
        iq.setAction("delete");
        iq.setData(data);
        XmppUtils.sendIQ(getConnection(), iq);
    }

    @Override
    public void removeRoomMember(String roomName, ChatroomMember removedMem)
            throws Exception {
        List<ChatroomMember> member = new ArrayList<ChatroomMember>();
        // Avatar and nick are cleared on the caller's own object. Because Gson omits null fields
        // by default, only the remaining member fields are sent.
        removedMem.setAvatar(null);
        removedMem.setNick(null);
        member.add(removedMem);
        removeRoomMember(roomName, member);
    }

    @Override
    public List<Chatroom> getJoinedRoom(String uid) throws Exception {
        return null;
    }

    @Override
    public void sendChatMsg(ChatMsg chatMsg) throws Exception {
        Message message = chatMsg.toMessage();
        sendPacket(message);
    }

    @Override
    public void updateRoomMemberNick(String roomName, String uname,
            String newNick) throws Exception {
        // Builds a one-member room whose member carries only uname and the new nick.
        Chatroom room = new Chatroom();
        room.setName(roomName);
        ChatroomMember m = new ChatroomMember();
        m.setUname(uname);
        m.setNick(newNick);
        List<ChatroomMember> list = new ArrayList<ChatroomMember>();
        list.add(m);
        room.setMembers(list);
        String data = GSON.toJson(room);
        BaseIQ iq = new BaseIQ();
        iq.setElementName("groupchat");
        iq.setNamespace("com.valtaza.comehere.muc#member");
        iq.setAction("update");
        iq.setData(data);
        XmppUtils.sendIQ(getConnection(), iq);
    }

    @Override
    public void joinInstantRoom(String uname, String roomName)
            throws Exception {
        MultiUserChat muc = new MultiUserChat(getConnection(),
                XmppUtils.roomNameToInstantJid(roomName));
        // If the room is not hosted yet, it is created with uname as the nickname, and an empty
        // submit form accepts the default configuration so the new room unlocks. Otherwise the
        // user simply joins it.
        if (!isInstantRoomExist(roomName)) {
            muc.create(uname);
            muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        } else {
            muc.join(uname);
        }
        
    }

    @Override
    public void shareLocation(ChatMsg chatMsg) throws Exception {
        Message message = chatMsg.toInstantMessage();
        sendPacket(message);
    }

    @Override
    public void leaveInstantRoom(String uname, String roomName)
            throws Exception {
        MultiUserChat muc = new MultiUserChat(getConnection(),
                XmppUtils.roomNameToInstantJid(roomName));
        // A new MultiUserChat starts unjoined, and Smack's leave acts only after a join. So the
        // user joins first, then leaves to send the unavailable presence.
        muc.join(uname);
        muc.leave();
    }
    
    private boolean isInstantRoomExist(String roomName) throws Exception{
        // Lists rooms on sharelocation.comehere, the same service that roomNameToInstantJid
        // addresses, and compares by room name. A null or empty listing means the room does not
        // exist.
        Collection<HostedRoom> rooms = MultiUserChat.getHostedRooms(getConnection(), "sharelocation.comehere");
        if (rooms == null || rooms.isEmpty()) {
            return false;
        }
        
        for (HostedRoom hostedRoom : rooms) {
            if (roomName.equals(hostedRoom.getName())) {
                Log.d("xmpp", hostedRoom.getName());
                return true;
            }
        }
        return false;
    }

    @Override
    public void getRecipientLocation(ExpressInfo info) throws Exception {
        // The reply to this GET is awaited but its data is discarded, so only a timeout or an
        // error reply is reported, as an exception.
        String data = GSON.toJson(info);
        BaseIQ iq = new BaseIQ();
        iq.setElementName("data");
        iq.setNamespace("com.valtaza.comehere.location");
        iq.setType(IQ.Type.GET);
        iq.setData(data);
        XmppUtils.sendIQ(getConnection(), iq);
    }

    @Override
    public void uploadCourierInfo(CourierInfo info) throws Exception {
        String data = GSON.toJson(info);
        BaseIQ iq = new BaseIQ();
        iq.setElementName("data");
        iq.setNamespace("com.valtaza.comehere.verify");
        iq.setType(IQ.Type.SET);
        iq.setData(data);
        XmppUtils.sendIQ(getConnection(), iq);
    }
    
    @Override
    public String getVerifyStatus(String username) throws Exception {
        // Reads from the same verify namespace that uploadCourierInfo writes to, using GET instead
        // of SET. The reply data is returned raw.
        BaseIQ iq = new BaseIQ();
        iq.setElementName("data");
        iq.setNamespace("com.valtaza.comehere.verify");
        iq.setType(IQ.Type.GET);
        iq.setData(username);
        String result = XmppUtils.sendIQ(getConnection(), iq);
        return result;
    }

}
