/*
 * Enum singleton that logs any exception and shows a short toast; getMessage picks the text by
 * exception type, and handle makes sure the toast is shown on the main thread.
 */
package com.valtaza.comehere.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valtaza.comehere.util.UIHelper;

import java.io.IOException;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * 统一异常处理：记录日志并以 Toast 提示用户。
 */
public enum ExceptionHandler {
    INSTANCE;

    private static final String TAG = "ExceptionHandler";

    /**
     * 可在任意线程调用（如 XMPP 的消息监听线程），提示总在主线程显示
     */
    public void handle(final Context context, Exception e) {
        // Logging happens even when context is null; only the toast is skipped.
        Log.e(TAG, "handle", e);
        if (context == null) {
            return;
        }
        final String msg = getMessage(e);
        // Comparing loopers detects the main thread; from any other thread the toast is posted
        // through a Handler on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            UIHelper.toast(context, msg);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    UIHelper.toast(context, msg);
                }
            });
        }
    }

    private String getMessage(Exception e) {
        if (e instanceof AppException) {
            AppException ae = (AppException) e;
            if (ae.getErrorMsg() != null) {
                return ae.getErrorMsg();
            }
            // Example: new AppException(4) with no message yields "请求超时！", while codes 0, 1 or any
            // other unlisted value fall through to "请求失败！".
            switch (ae.getErrorCode()) {
                case 2:
                    return "图片处理失败！";
                case 4:
                    return "请求超时！";
                default:
                    return "请求失败！";
            }
        }
        if (e instanceof XMPPException) {
            XMPPError error = ((XMPPException) e).getXMPPError();
            // An error code of 401, or a missing error with "SASL" in the message, is reported as
            // a wrong username or password; every other XMPPException gets the server-connection
            // text.
            if (error != null && error.getCode() == 401) {
                return "用户名或密码错误！";
            }
            if (error == null && e.getMessage() != null && e.getMessage().contains("SASL")) {
                return "用户名或密码错误！";
            }
            return "服务器连接失败！";
        }
        // Checked after XMPPException, so only exceptions of neither AppException nor
        // XMPPException type get the network text.
        if (e instanceof IOException) {
            return "网络连接失败！";
        }
        return "操作失败！";
    }
}
