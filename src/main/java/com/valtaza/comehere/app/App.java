/*
 * Holds process-wide state as static fields: the logged-in user id, the id and type of the open
 * conversation, and the map of conversations that share location. An instance flag tracks the XMPP
 * connection. onCreate stores the singleton, initialises ImageManager and registers the custom IQ
 * providers with Smack's ProviderManager before any activity starts.
 */
package com.valtaza.comehere.app;

import android.app.Application;

import com.valtaza.comehere.image.ImageManager;
import com.valtaza.comehere.xmpp.XmppUtils;

import java.util.Map;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * 应用程序：保存全局状态（当前用户、当前会话、正在共享位置的会话），
 * 启动时初始化图片加载并注册自定义 IQ 解析器。
 */
public class App extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null only before the Application object has
     * been created.
     */
    private static App instance;

    /** 当前登录用户 */
    private static String uid;
    /** 当前打开的会话ID，没有打开时为 null */
    private static String chattingId;
    /** 当前打开的会话类型，没有打开时为 -1 */
    private static int chatType = -1;
    /** 正在共享位置的会话：会话ID -> 会话类型 */
    private static Map<String, Integer> chatIdsMap;

    /**
     * Unlike the other state this is an instance field, so it is reached through getInstance().
     */
    private boolean xmppConnected;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageManager.getInstance().init(this);

        // Registration runs here, ahead of any activity; "groupchat" and "data" are each
        // registered twice with different namespace strings.
        ProviderManager pm = ProviderManager.getInstance();
        XmppUtils.addIQProvider(pm, "user", "com.valtaza.comehere.user#info");
        XmppUtils.addIQProvider(pm, "nearby", "com.valtaza.comehere.nearby#user");
        XmppUtils.addIQProvider(pm, "groupchat", "com.valtaza.comehere.muc");
        XmppUtils.addIQProvider(pm, "groupchat", "com.valtaza.comehere.muc#member");
        XmppUtils.addIQProvider(pm, "data", "com.valtaza.comehere.location");
        XmppUtils.addIQProvider(pm, "data", "com.valtaza.comehere.verify");
    }

    public static App getInstance() {
        return instance;
    }

    public boolean isXmppConnected() {
        return xmppConnected;
    }

    public void setXmppConnected(boolean xmppConnected) {
        this.xmppConnected = xmppConnected;
    }

    public static String getUid() {
        return uid;
    }

    public static void setUid(String uid) {
        App.uid = uid;
    }

    public static String getChattingId() {
        return chattingId;
    }

    public static void setChattingId(String chattingId) {
        App.chattingId = chattingId;
    }

    public static int getChatType() {
        return chatType;
    }

    public static void setChatType(int chatType) {
        App.chatType = chatType;
    }

    public static Map<String, Integer> getChatIdsMap() {
        return chatIdsMap;
    }

    public static void setChatIdsMap(Map<String, Integer> chatIdsMap) {
        // The given map is stored as is, so App and the caller share the same instance.
        App.chatIdsMap = chatIdsMap;
    }
}
