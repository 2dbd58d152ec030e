/*
 * Stand-in for the app's back end (XMPP + HTTP server), part of stubs/server: see ComehereServer.
 * Here: the app's own IQs (namespaces com.valtaza.comehere.*): user info, people nearby, group
 * rooms and their members, finding a recipient, courier verification. A request is
 * <ELEMENT xmlns=NS action=A>DATA</ELEMENT> (action and data may also be child elements); the
 * reply carries the same element with text only. All methods run with the server's monitor held.
 */
package comehere.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import comehere.server.ComehereServer.Courier;
import comehere.server.ComehereServer.Room;
import comehere.server.Xml.El;

final class CustomIqs {

    static final String NS = "com.valtaza.comehere.";
    /** People nearby are searched within this distance (metres). */
    static final double NEARBY_RADIUS = 10000;

    private final ComehereServer srv;

    CustomIqs(ComehereServer srv) {
        this.srv = srv;
    }

    /** A failed request: reported with an error condition. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final String condition;

        Fail(String condition) {
            super(condition, null, false, false);
            this.condition = condition;
        }
    }

    void handle(XmppSession s, El iq, El q) {
        String action = q.attr("action");
        if (action == null) {
            action = q.childText("action");
        }
        if (action != null && (action.isEmpty() || action.equals("null"))) {
            action = null;
        }
        El dataEl = q.child("data");
        String data = (dataEl != null ? dataEl.text() : q.text()).trim();
        boolean get = "get".equals(iq.attr("type"));
        String ns = q.ns();
        String reply;
        try {
            switch (ns.substring(NS.length())) {
            case "user#info":
                reply = "update".equals(action) || (action == null && !get) ? updateUser(s, data) : queryUser(data);
                break;
            case "nearby#user":
                if ("delete".equals(action)) {
                    srv.st.locations.remove(s.uid);
                    reply = "";
                } else {
                    reply = nearby(s, data, action);
                }
                break;
            case "muc":
                reply = "update".equals(action) ? updateRoom(s, data) : createRoom(s, data);
                break;
            case "muc#member":
                reply = member(s, action, data);
                break;
            case "location":
                reply = findRecipient(s, data);
                break;
            case "verify":
                reply = data.startsWith("{") ? submitCourier(s, data) : courierStatus(data);
                break;
            default:
                throw new Fail("service-unavailable");
            }
        } catch (Fail f) {
            s.send(Router.iqError(iq, s.jid(), f.condition));
            return;
        }
        // An explicit end tag: the client reads the element's text, empty included.
        s.send("<iq type=\"result\" id=\"" + Xml.esc(iq.attr("id")) + "\" to=\"" + Xml.esc(s.jid()) + "\"><"
                + q.name + " xmlns=\"" + Xml.esc(ns) + "\">" + Xml.esc(reply) + "</" + q.name + "></iq>");
    }

    private static Map<String, Object> json(String data) throws Fail {
        Map<String, Object> m = Json.object(data);
        if (m == null) {
            throw new Fail("bad-request");
        }
        return m;
    }

    // ---- user info ----

    private String queryUser(String uid) {
        Map<String, Object> p = srv.profile(uid.toLowerCase());
        return p == null ? "" : Json.write(p);
    }

    private static final List<String> EDITABLE = List.of("nick", "sex", "signature", "avatar", "hdAvatar",
            "birthday", "email", "province", "city");

    private String updateUser(XmppSession s, String data) throws Fail {
        Map<String, Object> m = json(data);
        Object uname = m.get("uname");
        if (uname != null && !s.uid.equals(uname.toString())) {
            throw new Fail("forbidden");
        }
        Map<String, Object> p = srv.profile(s.uid);
        for (String k : EDITABLE) {
            if (m.containsKey(k)) {
                Object v = m.get(k);
                p.put(k, k.equals("sex") ? (Object) (long) Json.num(v, 0) : v);
            }
        }
        userChanged(s.uid);
        return "";
    }

    /** The full profile goes to everyone who has the user as a contact, and to the user's own session. */
    void userChanged(String uid) {
        Map<String, Object> p = srv.profile(uid);
        for (String c : srv.contactsOf(uid)) {
            srv.push(c, ComehereServer.DOMAIN, "user", "update", p, ComehereServer.KIND_OTHER);
        }
        srv.push(uid, ComehereServer.DOMAIN, "user", "update", p, ComehereServer.KIND_OTHER);
    }

    // ---- people nearby ----

    private String nearby(XmppSession s, String data, String action) throws Fail {
        Map<String, Object> c = json(data);
        double lat = Json.num(c.get("lat"), 0), lng = Json.num(c.get("lng"), 0);
        if (lat == 0 && lng == 0) {
            return "[]";
        }
        srv.st.locations.put(s.uid, new double[] {lat, lng});
        long sex = "male".equals(action) ? 1 : "female".equals(action) ? 0 : -1;
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map.Entry<String, double[]> e : srv.st.locations.entrySet()) {
            Map<String, Object> p = srv.profile(e.getKey());
            if (e.getKey().equals(s.uid) || p == null) {
                continue;
            }
            double d = distance(lat, lng, e.getValue()[0], e.getValue()[1]);
            long theirSex = (long) Json.num(p.get("sex"), 0);
            if (d > NEARBY_RADIUS || (sex == 0 && theirSex != 0) || (sex == 1 && theirSex == 0)) {
                continue;
            }
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("uname", e.getKey());
            f.put("nick", p.get("nick"));
            f.put("sex", theirSex);
            f.put("distance", Math.round(d));
            f.put("signature", p.get("signature"));
            f.put("avatar", p.get("avatar"));
            found.add(f);
        }
        found.sort((a, b) -> Long.compare((Long) a.get("distance"), (Long) b.get("distance")));
        return Json.write(found);
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---- group rooms ----

    private Room room(Map<String, Object> m, XmppSession s, boolean ownerOnly) throws Fail {
        Room r = srv.st.rooms.get(String.valueOf(m.get("name")).toLowerCase());
        if (r == null) {
            throw new Fail("item-not-found");
        }
        if (!r.members.containsKey(s.uid) || (ownerOnly && !s.uid.equals(r.owner))) {
            throw new Fail("forbidden");
        }
        return r;
    }

    /** The members of a Chatroom JSON that are registered users. */
    private List<LinkedHashMap<String, Object>> members(Map<String, Object> m) {
        List<LinkedHashMap<String, Object>> l = new ArrayList<>();
        if (m.get("members") instanceof List) {
            for (Object o : (List<?>) m.get("members")) {
                if (o instanceof Map) {
                    Map<?, ?> mm = (Map<?, ?>) o;
                    String uname = Json.str(mm.get("uname"));
                    if (srv.exists(uname)) {
                        LinkedHashMap<String, Object> mem = new LinkedHashMap<>();
                        mem.put("uname", uname);
                        mem.put("nick", mm.get("nick") != null ? Json.str(mm.get("nick")) : srv.nick(uname));
                        mem.put("avatar", mm.get("avatar") != null ? Json.str(mm.get("avatar")) : srv.profile(uname).get("avatar"));
                        mem.put("role", (long) Json.num(mm.get("role"), 0));
                        l.add(mem);
                    }
                }
            }
        }
        return l;
    }

    private void pushRoom(String uid, String type, String action, Object data) {
        srv.push(uid, ComehereServer.DOMAIN, type, action, data, ComehereServer.KIND_ROOM);
    }

    private static Map<String, Object> memberData(String room, List<? extends Map<String, Object>> members) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("name", room);
        d.put("members", members);
        return d;
    }

    private String createRoom(XmppSession s, String data) throws Fail {
        Map<String, Object> m = json(data);
        Room r = new Room();
        do {
            r.name = "g" + (100000 + srv.st.nextRoom++);
        } while (srv.st.rooms.containsKey(r.name) || srv.exists(r.name));
        r.owner = s.uid;
        r.nick = Json.str(m.get("nick"));
        r.avatar = Json.str(m.get("avatar"));
        r.desc = Json.str(m.get("desc"));
        for (LinkedHashMap<String, Object> mem : members(m)) {
            if (!mem.get("uname").equals(s.uid)) {
                mem.put("role", 0L);
            }
            r.members.put((String) mem.get("uname"), mem);
        }
        if (!r.members.containsKey(s.uid)) {
            LinkedHashMap<String, Object> me = new LinkedHashMap<>();
            me.put("uname", s.uid);
            me.put("nick", srv.nick(s.uid));
            me.put("avatar", srv.profile(s.uid).get("avatar"));
            r.members.put(s.uid, me);
        }
        r.members.get(s.uid).put("role", 9L);
        srv.st.rooms.put(r.name, r);
        // Every member (the creator first, before the reply) learns of the room, then is invited.
        Map<String, Object> full = Router.roomJson(r, true);
        pushRoom(s.uid, "chatroom", "add", full);
        for (String uid : r.members.keySet()) {
            if (!uid.equals(s.uid)) {
                pushRoom(uid, "chatroom", "add", full);
            }
        }
        for (String uid : r.members.keySet()) {
            srv.router.invite(r, uid, s.uid);
        }
        return r.name;
    }

    private String updateRoom(XmppSession s, String data) throws Fail {
        Map<String, Object> m = json(data);
        Room r = room(m, s, true);
        if (m.containsKey("nick")) {
            r.nick = Json.str(m.get("nick"));
        }
        if (m.containsKey("avatar")) {
            r.avatar = Json.str(m.get("avatar"));
        }
        if (m.containsKey("desc")) {
            r.desc = Json.str(m.get("desc"));
        }
        for (String uid : r.members.keySet()) {
            if (!uid.equals(s.uid)) {
                pushRoom(uid, "chatroom", "update", Router.roomJson(r, false));
            }
        }
        return "";
    }

    private String member(XmppSession s, String action, String data) throws Fail {
        if ("exit".equals(action)) {
            Room r = srv.st.rooms.get(data.toLowerCase());
            if (r != null && r.members.containsKey(s.uid)) {
                removeMember(r, s.uid);
            }
            return "";
        }
        Map<String, Object> m = json(data);
        Room r = room(m, s, "delete".equals(action));
        List<LinkedHashMap<String, Object>> listed = members(m);
        if ("add".equals(action)) {
            List<LinkedHashMap<String, Object>> added = new ArrayList<>();
            for (LinkedHashMap<String, Object> mem : listed) {
                if (!r.members.containsKey(mem.get("uname"))) {
                    mem.put("role", 0L);
                    added.add(mem);
                }
            }
            if (added.isEmpty()) {
                return "";
            }
            // Existing members (the adder too) get the new rows, before the new members can speak.
            for (String uid : new ArrayList<>(r.members.keySet())) {
                pushRoom(uid, "chatroomMember", "add", memberData(r.name, added));
            }
            for (LinkedHashMap<String, Object> mem : added) {
                r.members.put((String) mem.get("uname"), mem);
            }
            Map<String, Object> full = Router.roomJson(r, true);
            for (LinkedHashMap<String, Object> mem : added) {
                pushRoom((String) mem.get("uname"), "chatroom", "add", full);
                srv.router.invite(r, (String) mem.get("uname"), s.uid);
            }
        } else if ("delete".equals(action)) {
            for (LinkedHashMap<String, Object> mem : listed) {
                if (r.members.containsKey(mem.get("uname"))) {
                    removeMember(r, (String) mem.get("uname"));
                }
            }
        } else if ("update".equals(action)) {
            for (LinkedHashMap<String, Object> mem : listed) {
                if (!s.uid.equals(mem.get("uname"))) {
                    throw new Fail("forbidden");
                }
            }
            for (LinkedHashMap<String, Object> mem : listed) {
                r.members.get(s.uid).put("nick", mem.get("nick"));
                for (String uid : r.members.keySet()) {
                    if (!uid.equals(s.uid)) {
                        Map<String, Object> one = new LinkedHashMap<>();
                        one.put("uname", s.uid);
                        one.put("nick", mem.get("nick"));
                        pushRoom(uid, "chatroomMember", "update", memberData(r.name, List.of(one)));
                    }
                }
            }
        } else {
            throw new Fail("bad-request");
        }
        return "";
    }

    /** Removes one member; the removed member and those remaining are told; an empty room ends. */
    private void removeMember(Room r, String uid) {
        Map<String, Object> one = new LinkedHashMap<>();
        one.put("uname", uid);
        Map<String, Object> d = memberData(r.name, List.of(one));
        for (String m : r.members.keySet()) {
            pushRoom(m, "chatroomMember", "delete", d);
        }
        r.members.remove(uid);
        srv.router.leaveRoom(r.name, uid);
        if (r.members.isEmpty()) {
            srv.st.rooms.remove(r.name);
        }
    }

    // ---- find a recipient (courier) ----

    private String findRecipient(XmppSession s, String data) throws Fail {
        Map<String, Object> info = json(data);
        String phone = Json.str(info.get("phone"));
        if (phone == null || phone.trim().isEmpty()) {
            throw new Fail("bad-request");
        }
        phone = phone.trim();
        Map<String, Object> me = srv.profile(s.uid);
        Courier c = srv.st.couriers.get(s.uid);
        String name = c != null && c.info.get("realName") != null ? Json.str(c.info.get("realName"))
                : String.valueOf(me.get("nick"));
        String location = (Json.str(info.getOrDefault("province", "")) + " " + Json.str(info.getOrDefault("city", ""))).trim();
        if (srv.exists(phone)) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("lat", Json.num(info.get("lat"), 0));
            body.put("lng", Json.num(info.get("lng"), 0));
            body.put("name", name);
            body.put("phone", s.uid);
            body.put("location", location);
            body.put("avatar", me.get("avatar"));
            body.put("reason", info.get("reason"));
            body.put("orderid", info.get("orderid"));
            El m = new El("message").attr("type", "chat").attr("id", srv.nextId("express"))
                    .attr("from", ComehereServer.EXPRESS_UID + "@" + ComehereServer.DOMAIN);
            m.add(new El("subject").text("9")).add(new El("body").text(Json.write(body)));
            srv.deliver(phone, m, ComehereServer.KIND_OTHER);
        } else {
            srv.sms("SMSTEXT", phone, "快递员 " + name + " (" + s.uid + ") 正在找您"
                    + (info.get("reason") != null ? ": " + info.get("reason") : ""));
        }
        return "";
    }

    // ---- courier verification ----

    private String submitCourier(XmppSession s, String data) throws Fail {
        Courier c = new Courier();
        c.info.putAll(json(data));
        c.info.put("username", s.uid);
        c.status = 0;
        srv.st.couriers.put(s.uid, c);
        setCourier(s.uid, false);
        return "";
    }

    private String courierStatus(String uid) {
        Courier c = srv.st.couriers.get(uid.toLowerCase());
        return String.valueOf(c == null ? -1 : c.status);
    }

    /** The admin decision: 2 verified, 1 failed, 0 waiting. False when the user does not exist. */
    boolean decideCourier(String uid, int status) {
        if (!srv.exists(uid)) {
            return false;
        }
        Courier c = srv.st.couriers.computeIfAbsent(uid, k -> new Courier());
        c.status = status;
        setCourier(uid, status == 2);
        return true;
    }

    private void setCourier(String uid, boolean courier) {
        Map<String, Object> p = srv.profile(uid);
        if (!Boolean.valueOf(courier).equals(p.get("courier"))) {
            p.put("courier", courier);
            userChanged(uid);
        }
    }
}
