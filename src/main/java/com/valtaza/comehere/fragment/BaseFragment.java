/*
 * Lazily creates and caches one database, REST, XMPP and preference helper per fragment, and adds
 * screen-size and exception helpers for subclasses. Each getter builds its object on the first
 * call and returns the same instance afterwards. The database and preference helpers capture
 * getActivity() and App.getUid() at that first call, so they should be requested only once the
 * fragment is attached.
 */
package com.valtaza.comehere.fragment;

import android.support.v4.app.Fragment;

import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.ExceptionHandler;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.rest.Rest;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.xmpp.XmppApi;
import com.valtaza.comehere.xmpp.XmppApiImpl;

/**
 * Fragment基类，提供数据库、网络、XMPP及配置等公共访问方法
 */
public class BaseFragment extends Fragment{

    private DBApi db;
    private Rest rest;
    private XmppApi xmpp;
    private PreferenceUtils pref;

    /**
     * 获得数据库实例接口
     */
    protected DBApi getDB() {
        if (null == db) {
            // Built once, so a later change of App.getUid() does not reach this instance.
            db = new DBApiImpl(getActivity(), App.getUid());
        }
        return db;
    }

    /**
     * 获得网络连接实例
     */
    protected Rest getRest() {
        if (null == rest) {
            rest = new RestImpl();
        }
        return rest;
    }

    /**
     * 获得XMPP连接实例
     */
    protected XmppApi getXmpp() {
        if (null == xmpp) {
            xmpp = new XmppApiImpl();
        }
        return xmpp;
    }

    /**
     * 获得配置访问实例
     */
    protected PreferenceUtils getPref() {
        if (null == pref) {
            pref = new PreferenceUtils(getActivity(), App.getUid());
        }
        return pref;
    }

    /**
     * 获得设备分辨率
     */
    protected int[] getDisplayMetrics() {
        // Returns {width, height} of the default display in pixels; callers read index 0 as the
        // width.
        return new int[]{getActivity().getWindowManager().getDefaultDisplay().getWidth(),
                getActivity().getWindowManager().getDefaultDisplay().getHeight()};
    }

    /**
     * 处理异常
     */
    protected void handleException(Exception e) {
        // Errors are handed to the shared ExceptionHandler together with the current activity
        // instead of being handled in each fragment.
        ExceptionHandler.INSTANCE.handle(getActivity(), e);
    }

}
