package com.valtaza.comehere.xmpp;

import android.content.Intent;
import android.util.Log;

import com.valtaza.comehere.app.App;
import com.valtaza.comehere.rest.RestImpl;

import java.net.URI;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

/**
 * Holds the app's one XMPP connection. The server is named by the system properties
 * comehere.xmpp.host (default: the host of RestImpl.SERVER_ADRESS) and comehere.xmpp.port
 * (default 5222); the service is "comehere", without TLS. Connection changes are sent as the
 * broadcasts "xmppConnectionClosed", "xmppConnectionClosedOnError", "xmppReconnectionSuccessful",
 * and "remoteLoginAccountAction" when the server ends the session because the account logged in
 * elsewhere (stream error conflict).
 */
public class XmppHelper {

    private static final String TAG = "XmppHelper";
    private static final int DEFAULT_PORT = 5222;

    private static XmppHelper instance;

    private XMPPConnection connection;
    private final ConnectionListener connectionListener = new XmppConnectionListener();

    private XmppHelper() {
    }

    /**
     * Created lazily; synchronized so concurrent callers get the same instance.
     */
    public static synchronized XmppHelper getInstance() {
        if (instance == null) {
            instance = new XmppHelper();
        }
        return instance;
    }

    /**
     * The current connection: the one last made by createConnection, or null before that.
     */
    public synchronized XMPPConnection getConnection() {
        return connection;
    }

    /**
     * Connects a new connection, which replaces (and closes) the current one.
     */
    public synchronized XMPPConnection createConnection() throws XMPPException {
        // URI.create throws IllegalArgumentException for a malformed address. parseInt throws
        // NumberFormatException if the port property is not numeric.
        String host = System.getProperty("comehere.xmpp.host",
                URI.create(RestImpl.SERVER_ADRESS).getHost());
        int port = Integer.parseInt(System.getProperty("comehere.xmpp.port",
                String.valueOf(DEFAULT_PORT)));
        ConnectionConfiguration config = new ConnectionConfiguration(host, port,
                XmppUtils.XMPP_SERVER_NAME);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);

        if (connection != null) {
            XMPPConnection old = connection;
            // The old connection is cleared and detached first, so closing it does not send the
            // closed broadcasts or mark the app disconnected while the new connection is made.
            connection = null;
            old.removeConnectionListener(connectionListener);
            if (old.isConnected()) {
                // Closed on its own thread, as closeApp does: Smack 3.2.1's disconnect can block for
                // good (its writer may miss the shutdown wake-up, and closing the reader then waits
                // for a read that never ends), and the new connection must not wait for it.
                new Thread(old::disconnect).start();
            }
        }
        XMPPConnection conn = new XMPPConnection(config);
        // If connect throws, connection stays null, because the old one has already been dropped.
        conn.connect();
        // The listener is added after connect, so a failed connect sends no broadcast.
        conn.addConnectionListener(connectionListener);
        connection = conn;
        return conn;
    }

    private static void broadcast(String action) {
        App.getInstance().sendBroadcast(new Intent(action));
    }

    private static void setConnected(boolean connected) {
        App.getInstance().setXmppConnected(connected);
    }

    private class XmppConnectionListener implements ConnectionListener {

        @Override
        public void connectionClosed() {
            setConnected(false);
            broadcast("xmppConnectionClosed");
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.w(TAG, "connection closed on error", e);
            setConnected(false);
            broadcast("xmppConnectionClosedOnError");
            if (e instanceof XMPPException) {
                StreamError error = ((XMPPException) e).getStreamError();
                // Sent after "xmppConnectionClosedOnError", so receivers get both broadcasts when
                // the account logs in elsewhere.
                if (error != null && "conflict".equals(error.getCode())) {
                    broadcast("remoteLoginAccountAction");
                }
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
        }

        @Override
        public void reconnectionSuccessful() {
            // In this class, only a reconnection sets connected to true.
            setConnected(true);
            broadcast("xmppReconnectionSuccessful");
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log.w(TAG, "reconnection failed", e);
        }
    }
}
