/*
 * Collects static helpers for the XMPP layer: building JIDs from bare ids under a fixed server
 * name, forming the client resource string, the blocking IQ request-reply used by XmppApiImpl,
 * registering BaseIQProvider instances, and recognising senders on the temp subdomain. sendIQ
 * works only for replies whose element and namespace were registered through addIQProvider,
 * because it reads the data from a BaseIQ.
 */
package com.valtaza.comehere.xmpp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valtaza.comehere.app.AppException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;

public class XmppUtils {

    public static final String XMPP_SERVER_NAME = "comehere";

    public static String uidToJid(String uid) {
        return uid + "@" + XMPP_SERVER_NAME;
    }

    public static String ridToJid(String rid) {
        return rid + "@conference." + XMPP_SERVER_NAME;
    }

    public static String roomNameToInstantJid(String roomName) {
        return roomName + "@sharelocation." + XMPP_SERVER_NAME;
    }

    public static String getResource(Context context) {
        // The resource is android followed by the app's versionName, so version 1.2 gives
        // android1.2. If the package lookup fails, it stays android.
        String resource = "android";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            resource += pi.versionName;

        } catch (PackageManager.NameNotFoundException nnfe) {
            // do nothing
        }
        return resource;
    }

    /**
     * Sends an IQ and waits for the reply with the same packet ID. A result reply must have been
     * parsed into a BaseIQ by a registered provider, otherwise the cast throws ClassCastException;
     * an error reply may carry only its error.
     */
    public static String sendIQ(XMPPConnection conn, IQ iq) throws Exception {
        String data;
        PacketCollector collector = null;
        try {
            PacketFilter filter = new AndFilter(new PacketIDFilter(
                    iq.getPacketID()), new PacketTypeFilter(IQ.class));
            // The collector is registered before sending so the reply cannot slip past it. A null
            // from nextResult means the reply timeout passed.
            collector = conn.createPacketCollector(filter);
            conn.sendPacket(iq);
            IQ result = (IQ) collector.nextResult(SmackConfiguration
                    .getPacketReplyTimeout());

            if (result == null) {
                throw new AppException(4);
            }

            if (result.getType() == IQ.Type.ERROR) {
                throw new XMPPException(result.getError());
            }
            data = ((BaseIQ) result).getData();
        } finally {
            // Cancelling in finally stops the collector from queueing packets whether the call
            // returns or throws.
            collector.cancel();
        }

        return data;
    }

    public static void addIQProvider(ProviderManager pm, String elementName,
            String namespace) {
        BaseIQProvider iqProvider = new BaseIQProvider();
        iqProvider.setElementName(elementName);
        iqProvider.setNamespace(namespace);
        // The provider is keyed by this element and namespace pair, so only replies with both
        // values are parsed into BaseIQ.
        pm.addIQProvider(elementName, namespace, iqProvider);
    }

    public static boolean isDelivery(String from) {
        Pattern p = Pattern
                .compile("[\\S]*@temp.comehere");
        Matcher m = p.matcher(from);
        
        return m.matches();
    }
}
