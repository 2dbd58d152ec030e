/*
 * Base class for the app's screens. It adds swipe-back from the left edge, lazily created access
 * objects for the database, REST, XMPP and preferences, chat message factories and the app-wide
 * shutdown path. Each instance adds itself to the shared static activityList in onCreate and
 * removes itself in onDestroy, which lets logout and exit finish every open screen at once.
 * onCreate also initialises Smack for Android and registers a receiver for the
 * "remoteLoginAccountAction" broadcast, and onDestroy releases both. When that broadcast arrives,
 * a dialog is shown whose confirm click logs out and ends the process.
 */
package com.valtaza.comehere.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.app.ExceptionHandler;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.bean.chatmsg.CoordinateChatMsg;
import com.valtaza.comehere.bean.chatmsg.ImageChatMsg;
import com.valtaza.comehere.bean.chatmsg.NotificationChatMsg;
import com.valtaza.comehere.bean.chatmsg.SoundChatMsg;
import com.valtaza.comehere.bean.chatmsg.TextChatMsg;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.rest.Rest;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.services.CoreService;
import com.valtaza.comehere.services.LocationService;
import com.valtaza.comehere.swipeback.SwipeBackActivity;
import com.valtaza.comehere.swipeback.SwipeBackLayout;
import com.valtaza.comehere.util.FileUtils;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.xmpp.XmppApi;
import com.valtaza.comehere.xmpp.XmppApiImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackAndroid;

public class BaseActivity extends SwipeBackActivity {
    protected final String TAG = this.getClass().getSimpleName();
    // 为了杀死当前的app进程使用，当onCreate执行时将自己添加进去，onDestroy时将自己移除，当执行System.exit()时将所有的Activity释放
    protected static List<Activity> activityList = new ArrayList<Activity>();
    @Deprecated
    protected Context context;
    /**
     * Each of these is created on the first call to its getter and then kept for the activity's
     * lifetime.
     */
    private Rest rest;
    private XmppApi xmpp;
    private DBApi db;
    private PreferenceUtils pref;

    private SmackAndroid asmack;
    private XmppConnBroadcastReceiver xmppReceiver;
    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityList.add(this);
        context = this;

        // Paired with asmack.onDestroy() in onDestroy; the receiver registered next is likewise
        // unregistered there.
        asmack = SmackAndroid.init(this);
        xmppReceiver = new XmppConnBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("remoteLoginAccountAction");
        registerReceiver(xmppReceiver, filter);

        mSwipeBackLayout = getSwipeBackLayout();
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    }

    /**
     * Returns {width, height} of the default display in pixels.
     */
    protected int[] getDisplayMetrics() {
        int[] dms = new int[2];
        dms[0] = getWindowManager().getDefaultDisplay().getWidth();
        dms[1] = getWindowManager().getDefaultDisplay().getHeight();
        return dms;
    }

    // 设置不可滚动
    protected void setUnableGesture() {
        mSwipeBackLayout.setEnableGesture(false);
    }

    /**
     * The DB is bound to App.getUid() at the first call, and a later change of uid does not
     * rebuild it. Callers must therefore set the uid before first use, as loginSuccessful does.
     */
    protected DBApi getDB() {
        if (db == null) {
            db = new DBApiImpl(this, App.getUid());
        }
        return db;
    }

    protected Rest getRest() {
        if (rest == null) {
            rest = new RestImpl();
        }
        return rest;
    }

    protected XmppApi getXmpp() {
        if (xmpp == null) {
            xmpp = new XmppApiImpl();
        }
        return xmpp;
    }

    /**
     * Like getDB, the preferences are bound to whatever uid App holds at the first call.
     */
    protected PreferenceUtils getPref() {
        if (pref == null) {
            pref = new PreferenceUtils(this, App.getUid());
        }
        return pref;
    }

    /**
     * Stamps a plain message with the current chat id, the logged-in uid and the current time in
     * milliseconds.
     */
    protected ChatMsg createChatMsg() {
        ChatMsg cm = new ChatMsg();
        cm.setCid(App.getChattingId());
        cm.setUname(App.getUid());
        cm.setTime(System.currentTimeMillis());
        return cm;
    }

    /**
     * Picks the subclass matching bodyType. COORDINATE and INTEREST_POINT both use
     * CoordinateChatMsg, and any unknown type falls back to a plain ChatMsg that still records the
     * given bodyType.
     */
    protected ChatMsg createChatMsg(int bodyType) {
        ChatMsg msg;
        switch (bodyType) {
            case ChatMsg.BodyType.NOTIFICATION:
                msg = new NotificationChatMsg();
                break;
            case ChatMsg.BodyType.TEXT:
                msg = new TextChatMsg();
                break;
            case ChatMsg.BodyType.IMAGE:
                msg = new ImageChatMsg();
                break;
            case ChatMsg.BodyType.SOUND:
                msg = new SoundChatMsg();
                break;
            case ChatMsg.BodyType.COORDINATE:
            case ChatMsg.BodyType.INTEREST_POINT:
                msg = new CoordinateChatMsg();
                break;
            default:
                msg = new ChatMsg();
                break;
        }
        msg.setCid(App.getChattingId());
        msg.setUname(App.getUid());
        msg.setTime(System.currentTimeMillis());
        msg.setBodyType(bodyType);
        return msg;
    }

    /**
     * Returns false with a toast when offline, without contacting the server. Otherwise it returns
     * true only if searchUser finds a user whose nickname is non-null. Exceptions from the search
     * propagate to the caller.
     */
    protected boolean isHeier(final String uid) throws Exception {
        if (!Utils.isNetOK(this)) {
            UIHelper.toast(context, "没有可用网络");
            return false;
        }

        String nickname = null;

        User user = getXmpp().searchUser(uid);

        if (user != null) {
            nickname = user.getNick();
        }
        return nickname != null;
    }

    protected void handleException(Exception e) {
        ExceptionHandler.INSTANCE.handle(this, e);
    }

    /**
     * Clears the stored login info before closing, so no saved login remains afterwards.
     */
    protected void logout() {
        PreferenceUtils pref = getPref();
        pref.clearLoginInfo();
        closeApp();
    }

    /**
     * Runs the same shutdown as logout but keeps the login info, then ends the process.
     */
    protected void exitApp() {
        closeApp();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Tears down in order: closes the DB and finishes every tracked activity. It then closes the
     * XMPP connection on a separate thread so the network call stays off the UI thread. Finally it
     * stops both services, cancels notification 1, clears the uid and deletes the temp directory.
     */
    private void closeApp() {
        getDB().close();
        for (Activity act : activityList) {
            act.finish();

        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                BaseActivity.this.getXmpp().closeConnection();
            }
        }).start();
        // Closed service
        Intent coreService = new Intent(this, CoreService.class);
        stopService(coreService);
        Intent locationService = new Intent(this, LocationService.class);
        stopService(locationService);
        // Clear notification
        NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notiManager.cancel(1);

        // Set uid null
        App.setUid(null);
        // Clear cache file
        FileUtils.deleteAllFile(Constant.TMP_DIR);
        Map<Thread, StackTraceElement[]> ts = Thread.getAllStackTraces();
        for (Thread t : ts.keySet()) {
            int pid = (int) t.getId();
            if (pid != 1) {
                android.os.Process.killProcess(pid);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityList.remove(this);
        // Each check skips a release when that object was never created.
        if (asmack != null) {
            asmack.onDestroy();
        }
        if (xmppReceiver != null) {
            unregisterReceiver(xmppReceiver);
        }
    }

    /**
     * Cancels notification id 1, the same one closeApp removes.
     */
    protected void clearNotification() {
        NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notiManager.cancel(1);
    }

    /**
     * An inner class, so that the confirm click can call the enclosing activity's logout and
     * exitApp.
     */
    public class XmppConnBroadcastReceiver extends BroadcastReceiver implements BaseDialog.OnDialogItemClick {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("remoteLoginAccountAction".equals(action)) {
                ConfirmDialog dialog = new ConfirmDialog(context);
                // Touching outside does not close the dialog; the confirm click handled below is
                // what leads to logout.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentText("账号登陆冲突！", "确定");
                dialog.setOnDialogItemClick(this);
                dialog.show();
            }
        }

        @Override
        public void onDialogItemClick(Dialog dialog, int position) {
            // logout clears the login info and shuts down; exitApp then repeats the shutdown and
            // kills the process.
            logout();
            exitApp();
        }
    }
}
