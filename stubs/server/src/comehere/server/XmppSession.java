/*
 * Stand-in for the app's back end (XMPP + HTTP server), part of stubs/server: see ComehereServer.
 * Here: one client connection: stream headers and features, SASL PLAIN, in-band registration,
 * resource binding and session; bound stanzas go to the Router. Output goes through a queue and
 * its own writer thread, so senders never block on a slow client.
 */
package comehere.server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

final class XmppSession implements Runnable {

    private static final String CLOSE = "\u0000close";
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String REGISTER = "jabber:iq:register";

    private final ComehereServer srv;
    private final Socket sock;
    private final BlockingQueue<String> out = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    String uid;
    String resource;
    boolean authed;
    boolean bound;
    /** Available presences without a 'to' received on this stream. */
    int presences;
    /** True once the client's background service has announced itself: stored stanzas flow then. */
    boolean ready;

    XmppSession(ComehereServer srv, Socket sock) {
        this.srv = srv;
        this.sock = sock;
    }

    String jid() {
        return uid + "@" + ComehereServer.DOMAIN + "/" + resource;
    }

    void send(String xml) {
        if (!closed) {
            out.add(xml);
        }
    }

    /** Ends the stream with a stream error (e.g. a newer login of the same account). */
    void kick(String streamError) {
        send(streamError + "</stream:stream>");
        out.add(CLOSE);
        closed = true;
    }

    void close() {
        if (!closed) {
            out.add("</stream:stream>");
        }
        out.add(CLOSE);
        closed = true;
    }

    @Override
    public void run() {
        Thread writer = new Thread(this::writeLoop, Thread.currentThread().getName() + "-out");
        writer.setDaemon(true);
        writer.start();
        try {
            sock.setTcpNoDelay(true);
            Xml.StreamReader in = new Xml.StreamReader(
                    new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            Xml.El e;
            while (!closed && (e = in.next()) != null) {
                if (e.streamOpen) {
                    openStream();
                } else if (e.streamEnd) {
                    break;
                } else {
                    handle(e);
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!closed && !(e instanceof java.net.SocketException)) {
                System.err.println("comehere server: connection " + uid + ": " + e);
            }
        } finally {
            srv.ended(this);
            close();
        }
    }

    private void writeLoop() {
        try (Writer w = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8))) {
            while (true) {
                String s = out.take();
                if (s == CLOSE) {
                    w.flush();
                    break;
                }
                w.write(s);
                if (out.isEmpty()) {
                    w.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // peer gone
        } finally {
            try {
                sock.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void openStream() {
        StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\"")
                .append(" from=\"").append(ComehereServer.DOMAIN).append("\" id=\"").append(srv.nextId("s"))
                .append("\" version=\"1.0\"><stream:features>");
        if (!authed) {
            sb.append("<mechanisms xmlns=\"").append(SASL).append("\"><mechanism>PLAIN</mechanism></mechanisms>")
                    .append("<register xmlns=\"http://jabber.org/features/iq-register\"/>");
        } else {
            sb.append("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/>")
                    .append("<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>");
        }
        send(sb.append("</stream:features>").toString());
    }

    private void handle(Xml.El e) {
        if (e.name.equals("auth") && SASL.equals(e.ns())) {
            auth(e);
        } else if (e.name.equals("iq")) {
            if (!bound) {
                preBindIq(e);
            } else {
                synchronized (srv) {
                    srv.router.iq(this, e);
                    srv.changed();
                }
            }
        } else if (bound && (e.name.equals("message") || e.name.equals("presence"))) {
            synchronized (srv) {
                if (e.name.equals("message")) {
                    srv.router.message(this, e);
                } else {
                    srv.router.presence(this, e);
                }
                srv.changed();
            }
        }
    }

    private void auth(Xml.El e) {
        String user = null;
        if (!authed && "PLAIN".equals(e.attr("mechanism"))) {
            try {
                String[] parts = new String(Base64.getMimeDecoder().decode(e.text().trim()), StandardCharsets.UTF_8)
                        .split("\u0000", -1);
                if (parts.length == 3) {
                    String authz = parts[0].toLowerCase();
                    String authc = parts[1].trim().toLowerCase();
                    boolean authzOk = authz.isEmpty() || authz.equals(authc)
                            || authz.equals(authc + "@" + ComehereServer.DOMAIN);
                    synchronized (srv) {
                        ComehereServer.Account a = srv.st.accounts.get(authc);
                        if (authzOk && a != null && a.password.equals(parts[2])) {
                            user = authc;
                        }
                    }
                }
            } catch (IllegalArgumentException ex) {
                user = null;
            }
        }
        if (user == null) {
            send("<failure xmlns=\"" + SASL + "\"><not-authorized/></failure>");
        } else {
            uid = user;
            authed = true;
            send("<success xmlns=\"" + SASL + "\"/>");
        }
    }

    /** IQs before binding: registration before login, then bind and session. */
    private void preBindIq(Xml.El iq) {
        Xml.El q = iq.children.isEmpty() ? null : iq.children.get(0);
        String ns = q == null ? null : q.ns();
        String type = iq.attr("type");
        if ("result".equals(type) || "error".equals(type)) {
            return;
        }
        if (!authed && REGISTER.equals(ns)) {
            register(iq, q);
        } else if (authed && q != null && q.name.equals("bind")) {
            String res = q.childText("resource");
            resource = res == null || res.trim().isEmpty() ? srv.nextId("res") : res.trim();
            bound = true;
            srv.bound(this);
            send("<iq type=\"result\" id=\"" + Xml.esc(iq.attr("id")) + "\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>"
                    + Xml.esc(jid()) + "</jid></bind></iq>");
        } else {
            send(Router.iqError(iq, null, authed ? "service-unavailable" : "not-authorized"));
        }
    }

    private void register(Xml.El iq, Xml.El q) {
        if ("get".equals(iq.attr("type"))) {
            send("<iq type=\"result\" id=\"" + Xml.esc(iq.attr("id")) + "\"><query xmlns=\"" + REGISTER
                    + "\"><instructions>username = mobile number</instructions>"
                    + "<username/><password/><name/><sex/></query></iq>");
            return;
        }
        String user = q.childText("username");
        String pwd = q.childText("password");
        user = user == null ? "" : user.trim().toLowerCase();
        if (user.isEmpty() || pwd == null || pwd.isEmpty() || !user.matches("[^@/\\s\"'&<>]+")) {
            send(Router.iqError(iq, null, "bad-request"));
            return;
        }
        synchronized (srv) {
            if (srv.exists(user)) {
                send(Router.iqError(iq, null, "conflict"));
                return;
            }
            long sex = (long) Json.num(q.childText("sex"), 0);
            srv.newAccount(user, pwd, q.childText("name"), sex);
        }
        send("<iq type=\"result\" id=\"" + Xml.esc(iq.attr("id")) + "\"/>");
    }
}
