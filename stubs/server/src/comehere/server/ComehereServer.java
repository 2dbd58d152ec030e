/*
 * Stand-in for the app's back end, which is not available: the XMPP server (service "comehere",
 * with the conference, sharelocation and search components and the com.valtaza.comehere.* custom
 * IQs) and the HTTP server under upload_serve/ (uploads, SMS codes, version info, feedback).
 * One JDK-only program; it does the work the client code asks for (see shared/protocol.md).
 * SMS are not sent: each is written as a line "SMS <mobile> <code>" to stdout and <dataDir>/sms.log.
 * Courier verification waits until GET /admin/courier?username=<uid>&status=2 (or 1) is called.
 *
 * Start: java -cp <classes> comehere.server.ComehereServer [xmppPort httpPort dataDir]
 * (defaults 5222 8080 target/server-data; port 0 = a free port). Binds to 127.0.0.1 only.
 */
package comehere.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public final class ComehereServer {

    static final String DOMAIN = "comehere";
    static final String CONFERENCE = "conference." + DOMAIN;
    static final String SHARE = "sharelocation." + DOMAIN;
    static final String SEARCH = "search." + DOMAIN;
    static final String EXPRESS_UID = "10000000001";
    static final String TEAM_UID = "10000000000";

    /** Offline entry kinds: room/member pushes (replaced by a full resend on getAllData) and the rest. */
    static final String KIND_ROOM = "R", KIND_OTHER = "M";

    /** An account: password and the profile the client reads as its User bean. */
    static final class Account implements Serializable {
        private static final long serialVersionUID = 1L;
        String password;
        final LinkedHashMap<String, Object> profile = new LinkedHashMap<>();
    }

    /** One roster item of an owner: subscription directions and a pending outgoing request. */
    static final class Item implements Serializable {
        private static final long serialVersionUID = 1L;
        String name;
        boolean to, from, ask;

        String subscription() {
            return to && from ? "both" : to ? "to" : from ? "from" : "none";
        }
    }

    /** A group (conference) room as the client's Chatroom bean. */
    static final class Room implements Serializable {
        private static final long serialVersionUID = 1L;
        String name, owner, nick, avatar, desc;
        /** uname -> {uname, nick, avatar, role} */
        final LinkedHashMap<String, LinkedHashMap<String, Object>> members = new LinkedHashMap<>();
    }

    static final class Courier implements Serializable {
        private static final long serialVersionUID = 1L;
        LinkedHashMap<String, Object> info = new LinkedHashMap<>();
        int status;
    }

    /** Everything kept across restarts (in dataDir/state.ser). */
    static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        final Map<String, Account> accounts = new LinkedHashMap<>();
        final Map<String, Map<String, Item>> rosters = new HashMap<>();
        /** uid -> [kind, stanza xml] waiting for the user's next ready session. */
        final Map<String, List<String[]>> offline = new HashMap<>();
        final Map<String, Room> rooms = new LinkedHashMap<>();
        final Map<String, double[]> locations = new HashMap<>();
        final Map<String, Courier> couriers = new HashMap<>();
        final Map<String, String> smsCodes = new HashMap<>();
        long nextRoom = 1;
    }

    final Path dataDir;
    final Path uploadDir;
    State st;
    /** All open connections, and the bound sessions by uid (one per account). */
    final java.util.Set<XmppSession> connections = java.util.concurrent.ConcurrentHashMap.newKeySet();
    final Map<String, XmppSession> online = new HashMap<>();
    /** Room occupants: room bare JID -> nick -> session. A sharelocation room exists while it has occupants. */
    final Map<String, Map<String, XmppSession>> occupants = new LinkedHashMap<>();
    final Router router = new Router(this);
    final CustomIqs customIqs = new CustomIqs(this);
    private final AtomicLong ids = new AtomicLong();
    private volatile boolean dirty;
    private volatile boolean stopped;
    private ServerSocket xmppSocket;
    private Http http;
    private final ScheduledExecutorService saver = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "comehere-save");
        t.setDaemon(true);
        return t;
    });

    private ComehereServer(Path dataDir) {
        this.dataDir = dataDir;
        this.uploadDir = dataDir.resolve("upload");
    }

    public static ComehereServer start(int xmppPort, int httpPort, Path dataDir) throws IOException {
        ComehereServer s = new ComehereServer(dataDir.toAbsolutePath());
        Files.createDirectories(s.uploadDir);
        s.load();
        s.seed();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        s.xmppSocket = new ServerSocket();
        s.xmppSocket.setReuseAddress(true);
        s.xmppSocket.bind(new InetSocketAddress(lo, xmppPort));
        s.http = new Http(s, new InetSocketAddress(lo, httpPort));
        Thread acceptor = new Thread(s::acceptLoop, "comehere-xmpp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        s.saver.scheduleWithFixedDelay(s::saveIfDirty, 1, 1, TimeUnit.SECONDS);
        return s;
    }

    public int getXmppPort() {
        return xmppSocket.getLocalPort();
    }

    public int getHttpPort() {
        return http.port();
    }

    /** Where the state, the uploaded files and the logs (sms.log) are kept. */
    public Path getDataDir() {
        return dataDir;
    }

    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            xmppSocket.close();
        } catch (IOException e) {
            // closed anyway
        }
        http.stop();
        for (XmppSession s : connections) {
            s.close();
        }
        saver.shutdownNow();
        dirty = true;
        saveIfDirty();
    }

    public static void main(String[] args) throws Exception {
        int xp = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
        int hp = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        Path dir = Paths.get(args.length > 2 ? args[2] : "target/server-data");
        ComehereServer s = start(xp, hp, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("comehere server: xmpp 127.0.0.1:" + s.getXmppPort() + ", http http://127.0.0.1:"
                + s.getHttpPort() + "/, data " + s.dataDir);
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket sock = xmppSocket.accept();
                XmppSession session = new XmppSession(this, sock);
                connections.add(session);
                Thread t = new Thread(session, "comehere-xmpp-" + sock.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) {
                    e.printStackTrace();
                }
            }
        }
    }

    String nextId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    void changed() {
        dirty = true;
    }

    // ---- persistence ----

    private void load() {
        Path f = dataDir.resolve("state.ser");
        st = new State();
        if (Files.isRegularFile(f)) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Files.readAllBytes(f)))) {
                st = (State) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                System.err.println("comehere server: ignoring unreadable " + f + ": " + e);
            }
        }
    }

    private void saveIfDirty() {
        if (!dirty) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            synchronized (this) {
                dirty = false;
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(st);
                }
            }
            Path tmp = dataDir.resolve("state.ser.tmp");
            Files.write(tmp, bytes.toByteArray());
            Files.move(tmp, dataDir.resolve("state.ser"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("comehere server: cannot save state: " + e);
        }
    }

    /** The system accounts and their placeholder avatars. */
    private void seed() throws IOException {
        seedAccount(EXPRESS_UID, "快递助手", "/default_user_avatar/express.png", new Color(0xF0, 0x8C, 0x1E));
        seedAccount(TEAM_UID, "嘿儿团队", "/default_user_avatar/teamheier.png", new Color(0x2E, 0xA0, 0x5A));
    }

    private void seedAccount(String uid, String nick, String avatar, Color color) throws IOException {
        synchronized (this) {
            if (!st.accounts.containsKey(uid)) {
                Account a = newAccount(uid, UUID.randomUUID().toString(), nick, 0);
                a.profile.put("utype", -1L);
                a.profile.put("avatar", avatar);
                a.profile.put("hdAvatar", avatar);
                changed();
            }
        }
        Path f = uploadFile(avatar);
        if (!Files.exists(f)) {
            Files.createDirectories(f.getParent());
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ImageIO.write(img, "png", f.toFile());
        }
    }

    /** The stored file of a relative upload path, or null if it leaves the upload folder. */
    Path uploadFile(String rel) {
        String clean = rel.replaceAll("/+", "/").replaceFirst("^/", "");
        Path p = uploadDir.resolve(clean).normalize();
        return p.startsWith(uploadDir) ? p : null;
    }

    // ---- accounts (call with the monitor held) ----

    Account newAccount(String uid, String password, String nick, long sex) {
        Account a = new Account();
        a.password = password;
        a.profile.put("uname", uid);
        a.profile.put("mobile", uid);
        a.profile.put("nick", nick == null || nick.isEmpty() ? uid : nick);
        a.profile.put("sex", sex);
        a.profile.put("utype", 0L);
        a.profile.put("courier", Boolean.FALSE);
        st.accounts.put(uid, a);
        changed();
        return a;
    }

    boolean exists(String uid) {
        return uid != null && st.accounts.containsKey(uid);
    }

    Map<String, Object> profile(String uid) {
        Account a = st.accounts.get(uid);
        return a == null ? null : a.profile;
    }

    String nick(String uid) {
        Map<String, Object> p = profile(uid);
        return p == null ? uid : String.valueOf(p.get("nick"));
    }

    /** Users who have uid in their roster. */
    List<String> contactsOf(String uid) {
        List<String> l = new ArrayList<>();
        for (Map.Entry<String, Map<String, Item>> e : st.rosters.entrySet()) {
            if (e.getValue().containsKey(uid)) {
                l.add(e.getKey());
            }
        }
        return l;
    }

    // ---- delivery (call with the monitor held) ----

    /** The session that may receive stanzas now (bound and past the client's service presence). */
    XmppSession ready(String uid) {
        XmppSession s = online.get(uid);
        return s != null && s.ready ? s : null;
    }

    /**
     * Sends a stanza to a user: now if a ready session exists, else stored for later (kind non-null)
     * or dropped (kind null, for transient stanzas).
     */
    void deliver(String uid, Xml.El stanza, String kind) {
        if (!exists(uid) || uid.equals(EXPRESS_UID) || uid.equals(TEAM_UID)) {
            return; // the system accounts never log in
        }
        XmppSession s = ready(uid);
        if (s != null) {
            stanza.attr("to", s.jid());
            s.send(stanza.xml());
        } else if (kind != null) {
            stanza.attr("to", uid + "@" + DOMAIN);
            st.offline.computeIfAbsent(uid, k -> new ArrayList<>()).add(new String[] {kind, stanza.xml()});
            changed();
        }
    }

    /** A JSON push message (type normal) as CoreService reads it. */
    void push(String toUid, String from, String type, String action, Object data, String kind) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", type);
        body.put("action", action);
        body.put("data", data instanceof String ? data : Json.write(data));
        Xml.El m = new Xml.El("message").attr("type", "normal").attr("id", nextId("push"))
                .attr("from", from);
        m.add(new Xml.El("body").text(Json.write(body)));
        deliver(toUid, m, kind);
    }

    /** Writes an SMS that is not sent to stdout and sms.log. */
    void sms(String tag, String mobile, String text) {
        String line = tag + " " + mobile + " " + text;
        System.out.println(line);
        try {
            Files.write(dataDir.resolve("sms.log"), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("comehere server: cannot write sms.log: " + e);
        }
    }

    // ---- sessions ----

    /** A session has bound its resource: it becomes the account's only session. */
    synchronized void bound(XmppSession s) {
        XmppSession old = online.put(s.uid, s);
        if (old != null && old != s) {
            old.kick("<stream:error><conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error>");
            router.leaveAll(old);
        }
    }

    synchronized void ended(XmppSession s) {
        connections.remove(s);
        if (s.uid != null && online.get(s.uid) == s) {
            online.remove(s.uid);
        }
        router.leaveAll(s);
    }
}
