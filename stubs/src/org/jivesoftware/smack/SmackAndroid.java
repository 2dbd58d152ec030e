/*
 * Stand-in for org.jivesoftware.smack.SmackAndroid, a class that only the Android build of Smack
 * (aSmack) has. There it sets Smack up for Android (DNS resolver, provider config) and tears that
 * down again. The served Smack 3.2.1 configures itself on the JVM when its classes load, so this
 * stand-in keeps the two calls the app makes: init(Context) gives the shared instance, onDestroy()
 * releases the caller's hold on it.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private static SmackAndroid instance;
    private static int users;

    private SmackAndroid() {
    }

    /**
     * Returns the shared instance, created on the first call; every call must be matched by one
     * onDestroy().
     */
    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            instance = new SmackAndroid();
            // Loading the configuration class reads Smack's settings and starts its startup classes.
            SmackConfiguration.getVersion();
        }
        users++;
        return instance;
    }

    /**
     * Releases one init(); the shared instance is dropped when the last user is gone.
     */
    public synchronized void onDestroy() {
        synchronized (SmackAndroid.class) {
            if (users > 0) {
                users--;
            }
            if (users == 0 && instance == this) {
                instance = null;
            }
        }
    }
}
