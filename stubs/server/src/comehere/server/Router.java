/*
 * Stand-in for the app's back end (XMPP + HTTP server), part of stubs/server: see ComehereServer.
 * Here: the stanzas of bound sessions: IQ dispatch (ping, session, roster, password change, user
 * search, disco#items, MUC owner form), presence (the client service's presence that releases
 * stored stanzas, subscriptions with their JSON pushes, MUC join/create/leave) and message routing
 * (chat with offline storage, group fan-out to room members, sharelocation fan-out to occupants).
 * All methods run with the server's monitor held.
 */
package comehere.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import comehere.server.ComehereServer.Item;
import comehere.server.ComehereServer.Room;
import comehere.server.Xml.El;

final class Router {

    static final String ROSTER = "jabber:iq:roster";
    static final String MUC = "http://jabber.org/protocol/muc";
    static final String MUC_USER = MUC + "#user";
    static final String MUC_OWNER = MUC + "#owner";
    static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    static final String SEARCH = "jabber:iq:search";
    static final String DATA = "jabber:x:data";

    private final ComehereServer srv;

    Router(ComehereServer srv) {
        this.srv = srv;
    }

    // ---- helpers ----

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    static String resourceOf(String jid) {
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash < 0 ? "" : jid.substring(slash + 1);
    }

    static String node(String bareJid) {
        int at = bareJid.indexOf('@');
        return at < 0 ? "" : bareJid.substring(0, at);
    }

    static String domainOf(String bareJid) {
        return bareJid.substring(bareJid.indexOf('@') + 1);
    }

    /** The uid of a user JID on this service, or null. */
    static String userOf(String jid) {
        String b = bare(jid);
        return b != null && b.endsWith("@" + ComehereServer.DOMAIN) ? node(b) : null;
    }

    static El result(El iq) {
        El r = new El("iq").attr("type", "result").attr("id", iq.attr("id"));
        String to = iq.attr("to");
        return to == null ? r : r.attr("from", to);
    }

    /** An IQ error; the reply child is the request child's name and namespace only. */
    static String iqError(El iq, String fromJid, String condition) {
        El r = new El("iq").attr("type", "error").attr("id", iq.attr("id")).attr("from", iq.attr("to"));
        if (fromJid != null) {
            r.attr("to", fromJid);
        }
        if (!iq.children.isEmpty()) {
            El q = iq.children.get(0);
            r.add(new El(q.name).attr("xmlns", q.ns()));
        }
        return r.add(error(condition)).xml();
    }

    static El error(String condition) {
        String code, type;
        switch (condition) {
        case "bad-request": code = "400"; type = "modify"; break;
        case "not-authorized": code = "401"; type = "auth"; break;
        case "forbidden": code = "403"; type = "auth"; break;
        case "item-not-found": code = "404"; type = "cancel"; break;
        case "not-acceptable": code = "406"; type = "modify"; break;
        case "registration-required": code = "407"; type = "auth"; break;
        case "conflict": code = "409"; type = "cancel"; break;
        default: code = "503"; type = "cancel";
        }
        return new El("error").attr("code", code).attr("type", type)
                .add(new El(condition).attr("xmlns", XmppSession.STANZAS));
    }

    // ---- IQ ----

    void iq(XmppSession s, El iq) {
        String type = iq.attr("type");
        if (!"get".equals(type) && !"set".equals(type)) {
            return;
        }
        String to = bare(iq.attr("to"));
        El q = iq.children.isEmpty() ? null : iq.children.get(0);
        String ns = q == null ? "" : String.valueOf(q.ns());
        String own = s.uid + "@" + ComehereServer.DOMAIN;
        if (to == null || to.equals(ComehereServer.DOMAIN) || to.equals(own)) {
            if (ns.startsWith("com.valtaza.comehere.")) {
                srv.customIqs.handle(s, iq, q);
            } else if (ns.equals("urn:xmpp:ping") || ns.equals("urn:ietf:params:xml:ns:xmpp-session")) {
                s.send(result(iq).xml());
            } else if (ns.equals(ROSTER)) {
                roster(s, iq, q);
            } else if (ns.equals(XmppSession.REGISTER) && "set".equals(type)) {
                changePassword(s, iq, q);
            } else if (ns.equals(DISCO_ITEMS) && to != null && to.equals(ComehereServer.DOMAIN)) {
                El items = new El("query").attr("xmlns", DISCO_ITEMS);
                for (String c : new String[] {ComehereServer.CONFERENCE, ComehereServer.SHARE, ComehereServer.SEARCH}) {
                    items.add(new El("item").attr("jid", c));
                }
                s.send(result(iq).add(items).xml());
            } else {
                s.send(iqError(iq, s.jid(), "service-unavailable"));
            }
        } else if (to.equals(ComehereServer.SEARCH) && ns.equals(SEARCH)) {
            search(s, iq, q);
        } else if ((to.equals(ComehereServer.SHARE) || to.equals(ComehereServer.CONFERENCE)) && ns.equals(DISCO_ITEMS)) {
            El items = new El("query").attr("xmlns", DISCO_ITEMS);
            for (String room : roomsOn(to, s.uid)) {
                items.add(new El("item").attr("jid", room).attr("name", node(room)));
            }
            s.send(result(iq).add(items).xml());
        } else if (to.endsWith("@" + ComehereServer.SHARE) && ns.equals(MUC_OWNER) && occupants(to) != null) {
            // A get returns an empty configuration form, and a set gets a bare result without the
            // submitted form being read or stored. XEP-0045 room services apply that
            // configuration.
            El r = result(iq);
            if ("get".equals(type)) {
                r.add(new El("query").attr("xmlns", MUC_OWNER).add(new El("x").attr("xmlns", DATA).attr("type", "form")));
            }
            s.send(r.xml());
        } else {
            s.send(iqError(iq, s.jid(), "service-unavailable"));
        }
    }

    /** Room JIDs on a MUC service: sharelocation rooms that have occupants, or the user's conference rooms. */
    private List<String> roomsOn(String service, String uid) {
        List<String> l = new ArrayList<>();
        if (service.equals(ComehereServer.SHARE)) {
            for (String room : srv.occupants.keySet()) {
                if (room.endsWith("@" + ComehereServer.SHARE)) {
                    l.add(room);
                }
            }
        } else {
            for (Room r : srv.st.rooms.values()) {
                if (r.members.containsKey(uid)) {
                    l.add(r.name + "@" + ComehereServer.CONFERENCE);
                }
            }
        }
        return l;
    }

    private void changePassword(XmppSession s, El iq, El q) {
        String pwd = q.childText("password");
        String user = q.childText("username");
        // A registration remove is refused with service-unavailable in this stub. XEP-0077 defines
        // remove as cancelling the account.
        if (q.child("remove") != null || pwd == null || pwd.isEmpty()) {
            s.send(iqError(iq, s.jid(), q.child("remove") != null ? "service-unavailable" : "bad-request"));
        } else if (user != null && !user.trim().equalsIgnoreCase(s.uid)) {
            s.send(iqError(iq, s.jid(), "not-authorized"));
        } else {
            srv.st.accounts.get(s.uid).password = pwd;
            s.send(result(iq).xml());
        }
    }

    // ---- user search ----

    private void search(XmppSession s, El iq, El q) {
        if ("get".equals(iq.attr("type"))) {
            El x = new El("x").attr("xmlns", DATA).attr("type", "form")
                    .add(new El("title").text("User search"))
                    .add(new El("instructions").text("Enter a mobile number"))
                    .add(field("FORM_TYPE", "hidden", SEARCH))
                    .add(field("search", "text-single", null).attr("label", "Search"))
                    .add(field("Username", "boolean", "1").attr("label", "Username"));
            s.send(result(iq).add(new El("query").attr("xmlns", SEARCH)
                    .add(new El("instructions").text("Enter a mobile number")).add(x)).xml());
            return;
        }
        El form = q.child("x", DATA);
        if (form == null) {
            s.send(iqError(iq, s.jid(), "bad-request"));
            return;
        }
        Map<String, String> answers = new LinkedHashMap<>();
        for (El f : form.children) {
            if (f.name.equals("field") && f.attr("var") != null) {
                String v = f.childText("value");
                answers.put(f.attr("var"), v == null ? "" : v);
            }
        }
        String text = answers.getOrDefault("search", "");
        String byName = answers.getOrDefault("Username", "0");
        El x = new El("x").attr("xmlns", DATA).attr("type", "result")
                .add(field("FORM_TYPE", "hidden", SEARCH))
                .add(new El("reported").add(field("Username", "text-single", null).attr("label", "Username"))
                        .add(field("name", "text-single", null).attr("label", "Name")));
        if (("1".equals(byName) || "true".equals(byName)) && srv.exists(text)) {
            x.add(new El("item").add(field("Username", null, text)).add(field("name", null, srv.nick(text))));
        }
        s.send(result(iq).add(new El("query").attr("xmlns", SEARCH).add(x)).xml());
    }

    private static El field(String var, String type, String value) {
        El f = new El("field").attr("var", var).attr("type", type);
        if (value != null) {
            f.add(new El("value").text(value));
        }
        return f;
    }

    // ---- roster and subscriptions ----

    private Map<String, Item> rosterOf(String uid) {
        return srv.st.rosters.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    private Item item(String owner, String contact, boolean create) {
        Map<String, Item> r = create ? rosterOf(owner) : srv.st.rosters.get(owner);
        if (r == null) {
            return null;
        }
        Item i = r.get(contact);
        if (i == null && create) {
            i = new Item();
            r.put(contact, i);
        }
        return i;
    }

    private static El itemXml(String contact, Item i) {
        El e = new El("item").attr("jid", contact + "@" + ComehereServer.DOMAIN);
        if (i == null) {
            return e.attr("subscription", "remove");
        }
        e.attr("name", i.name).attr("subscription", i.subscription());
        return i.ask ? e.attr("ask", "subscribe") : e;
    }

    /** Roster push of one item (or its removal) to the owner's bound session. */
    private void rosterPush(String owner, String contact) {
        XmppSession s = srv.online.get(owner);
        if (s != null) {
            Map<String, Item> r = srv.st.rosters.get(owner);
            El iq = new El("iq").attr("type", "set").attr("id", srv.nextId("roster")).attr("to", s.jid());
            iq.add(new El("query").attr("xmlns", ROSTER).add(itemXml(contact, r == null ? null : r.get(contact))));
            s.send(iq.xml());
        }
    }

    private void rosterJson(String toUid, String fromUid, String action) {
        srv.push(toUid, fromUid + "@" + ComehereServer.DOMAIN, "roster", action, "", ComehereServer.KIND_OTHER);
    }

    private void roster(XmppSession s, El iq, El q) {
        if ("get".equals(iq.attr("type"))) {
            El query = new El("query").attr("xmlns", ROSTER);
            Map<String, Item> r = srv.st.rosters.get(s.uid);
            if (r != null) {
                for (Map.Entry<String, Item> e : r.entrySet()) {
                    query.add(itemXml(e.getKey(), e.getValue()));
                }
            }
            s.send(result(iq).add(query).xml());
            return;
        }
        List<El> items = new ArrayList<>();
        for (El c : q.children) {
            if (c.name.equals("item")) {
                items.add(c);
            }
        }
        for (El i : items) {
            String contact = userOf(i.attr("jid"));
            if (contact == null || contact.equals(s.uid)) {
                s.send(iqError(iq, s.jid(), "bad-request"));
                return;
            }
        }
        s.send(result(iq).xml());
        for (El i : items) {
            String contact = userOf(i.attr("jid"));
            if ("remove".equals(i.attr("subscription"))) {
                removeItem(s.uid, contact);
            } else {
                item(s.uid, contact, true).name = i.attr("name");
                rosterPush(s.uid, contact);
            }
        }
    }

    private void removeItem(String a, String b) {
        Map<String, Item> r = srv.st.rosters.get(a);
        if (r == null || r.remove(b) == null) {
            return;
        }
        rosterPush(a, b);
        Item other = item(b, a, false);
        if (other != null) {
            other.to = false;
            other.from = false;
            other.ask = false;
            rosterPush(b, a);
            rosterJson(b, a, "unsubscribe");
        }
    }

    /** A subscription presence from s.uid to the user b. Only the JSON pushes reach the other client. */
    private void subscription(XmppSession s, String type, String b) {
        String a = s.uid;
        if (!srv.exists(b) || b.equals(a)) {
            return;
        }
        switch (type) {
        case "subscribe": {
            Item mine = item(a, b, true);
            Item theirs = item(b, a, false);
            if (theirs != null && theirs.from) {
                mine.to = true;
                mine.ask = false;
                rosterPush(a, b);
                rosterJson(a, b, "subscribed");
            } else {
                mine.ask = true;
                rosterPush(a, b);
                rosterJson(b, a, "subscribe");
            }
            break;
        }
        case "subscribed": {
            Item req = item(b, a, false);
            if (req == null || !req.ask) {
                return;
            }
            req.ask = false;
            req.to = true;
            item(a, b, true).from = true;
            rosterPush(b, a);
            rosterPush(a, b);
            rosterJson(b, a, "subscribed");
            break;
        }
        case "unsubscribe": {
            Item mine = item(a, b, false);
            if (mine != null) {
                mine.to = false;
                mine.ask = false;
                rosterPush(a, b);
            }
            Item theirs = item(b, a, false);
            if (theirs != null && theirs.from) {
                theirs.from = false;
                rosterPush(b, a);
                rosterJson(b, a, "unsubscribe");
            }
            break;
        }
        case "unsubscribed": {
            Item mine = item(a, b, false);
            if (mine != null && mine.from) {
                mine.from = false;
                rosterPush(a, b);
            }
            Item theirs = item(b, a, false);
            if (theirs != null && (theirs.to || theirs.ask)) {
                theirs.to = false;
                theirs.ask = false;
                rosterPush(b, a);
                rosterJson(b, a, "unsubscribed");
            }
            break;
        }
        default:
        }
    }

    // ---- presence ----

    void presence(XmppSession s, El p) {
        String type = p.attr("type");
        String to = p.attr("to");
        if (to == null) {
            if (type == null || "available".equals(type)) {
                s.presences++;
                boolean all = "getAllData".equals(p.childText("status"));
                if (!s.ready && (s.presences >= 2 || all)) {
                    becomeReady(s, all);
                }
            }
            return;
        }
        String b = bare(to);
        if (b.endsWith("@" + ComehereServer.CONFERENCE) || b.endsWith("@" + ComehereServer.SHARE)) {
            mucPresence(s, p, b, resourceOf(to), type);
        } else if (type != null && type.startsWith("un") || "subscribe".equals(type) || "subscribed".equals(type)) {
            String u = userOf(b);
            if (u != null && !"unavailable".equals(type)) {
                subscription(s, type, u);
            }
        }
    }

    /**
     * The client's background service has registered its listeners: send the full room list when
     * asked (getAllData), then the stored stanzas, then invitations to all the user's rooms.
     */
    private void becomeReady(XmppSession s, boolean all) {
        s.ready = true;
        if (all) {
            for (Room r : srv.st.rooms.values()) {
                if (r.members.containsKey(s.uid)) {
                    srv.push(s.uid, ComehereServer.DOMAIN, "chatroom", "add", roomJson(r, true), ComehereServer.KIND_ROOM);
                }
            }
        }
        List<String[]> stored = srv.st.offline.remove(s.uid);
        if (stored != null) {
            for (String[] e : stored) {
                if (!(all && ComehereServer.KIND_ROOM.equals(e[0]))) {
                    s.send(e[1]);
                }
            }
        }
        for (Room r : srv.st.rooms.values()) {
            if (r.members.containsKey(s.uid)) {
                invite(r, s.uid, r.owner);
            }
        }
    }

    /** A mediated MUC invitation (no body), sent only to a ready session. */
    void invite(Room r, String uid, String inviter) {
        El m = new El("message").attr("id", srv.nextId("inv")).attr("from", r.name + "@" + ComehereServer.CONFERENCE);
        m.add(new El("x").attr("xmlns", MUC_USER).add(new El("invite")
                .attr("from", inviter + "@" + ComehereServer.DOMAIN).add(new El("reason").text(r.nick))));
        srv.deliver(uid, m, null);
    }

    static Map<String, Object> roomJson(Room r, boolean withMembers) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", r.name);
        m.put("uname", r.owner);
        m.put("nick", r.nick);
        m.put("avatar", r.avatar);
        m.put("desc", r.desc);
        if (withMembers) {
            m.put("members", new ArrayList<>(r.members.values()));
        }
        return m;
    }

    Map<String, XmppSession> occupants(String room) {
        return srv.occupants.get(room);
    }

    private void mucPresence(XmppSession s, El p, String room, String nick, String type) {
        boolean share = room.endsWith("@" + ComehereServer.SHARE);
        Map<String, XmppSession> occ = srv.occupants.get(room);
        if ("unavailable".equals(type)) {
            if (occ != null && occ.get(nick) == s) {
                // Only the leaving session gets the unavailable presence. XEP-0045 also sends it
                // to the remaining occupants.
                occ.remove(nick);
                s.send(selfPresence(s, room, nick, "none", "none", false).attr("type", "unavailable").xml());
                if (occ.isEmpty()) {
                    srv.occupants.remove(room);
                }
            }
            return;
        }
        if (type != null && !"available".equals(type)) {
            return;
        }
        String err = null;
        Room r = share ? null : srv.st.rooms.get(node(room));
        if (nick.isEmpty()) {
            err = "bad-request";
        } else if (occ != null && occ.get(nick) != null && !s.uid.equals(occ.get(nick).uid)) {
            err = "conflict";
        } else if (!share && r == null) {
            err = "item-not-found";
        } else if (!share && !r.members.containsKey(s.uid)) {
            err = "registration-required";
        }
        if (err != null) {
            El e = new El("presence").attr("type", "error").attr("from", room + "/" + nick).attr("to", s.jid());
            s.send(e.add(new El("x").attr("xmlns", MUC)).add(error(err)).xml());
            return;
        }
        boolean created = share && occ == null;
        if (occ == null) {
            occ = new LinkedHashMap<>();
            srv.occupants.put(room, occ);
        }
        // The joining session gets only its own presence, and the existing occupants are not told
        // of it. XEP-0045 exchanges presence among all occupants of a room.
        occ.put(nick, s);
        boolean owner = created || (r != null && s.uid.equals(r.owner));
        s.send(selfPresence(s, room, nick, owner ? "owner" : "member", owner ? "moderator" : "participant", created).xml());
    }

    private static El selfPresence(XmppSession s, String room, String nick, String affiliation, String role, boolean created) {
        El x = new El("x").attr("xmlns", MUC_USER)
                .add(new El("item").attr("affiliation", affiliation).attr("role", role).attr("jid", s.jid()))
                .add(new El("status").attr("code", "110"));
        if (created) {
            x.add(new El("status").attr("code", "201"));
        }
        return new El("presence").attr("from", room + "/" + nick).attr("to", s.jid()).add(x);
    }

    /** Removes a session from every room it occupies; empty rooms lose their occupancy (sharelocation rooms end). */
    void leaveAll(XmppSession s) {
        for (Iterator<Map<String, XmppSession>> it = srv.occupants.values().iterator(); it.hasNext();) {
            Map<String, XmppSession> occ = it.next();
            occ.values().removeIf(v -> v == s);
            if (occ.isEmpty()) {
                it.remove();
            }
        }
    }

    /** Takes a (removed) member out of a conference room's occupants. */
    void leaveRoom(String roomName, String uid) {
        Map<String, XmppSession> occ = srv.occupants.get(roomName + "@" + ComehereServer.CONFERENCE);
        if (occ != null) {
            occ.values().removeIf(v -> uid.equals(v.uid));
            if (occ.isEmpty()) {
                srv.occupants.remove(roomName + "@" + ComehereServer.CONFERENCE);
            }
        }
    }

    // ---- messages ----

    void message(XmppSession s, El m) {
        String to = bare(m.attr("to"));
        if (to == null || to.indexOf('@') < 0) {
            return;
        }
        String subject = m.childText("subject");
        // Live coordinates (body type 3) are not worth keeping for an absent user.
        String kind = "3".equals(subject) ? null : ComehereServer.KIND_OTHER;
        String domain = domainOf(to);
        if (domain.equals(ComehereServer.CONFERENCE)) {
            Room r = srv.st.rooms.get(node(to));
            if (r == null || !r.members.containsKey(s.uid)) {
                El e = new El("message").attr("type", "error").attr("id", m.attr("id")).attr("from", to).attr("to", s.jid());
                s.send(e.add(error(r == null ? "item-not-found" : "forbidden")).xml());
                return;
            }
            for (String member : r.members.keySet()) {
                if (!member.equals(s.uid)) {
                    El out = m.copy().attr("type", "groupchat").attr("from", to + "/" + s.uid);
                    srv.deliver(member, out, kind);
                }
            }
        } else if (domain.equals(ComehereServer.SHARE)) {
            Map<String, XmppSession> occ = srv.occupants.get(to);
            if (occ == null || !occ.containsValue(s)) {
                return;
            }
            for (XmppSession o : occ.values()) {
                if (o != s) {
                    o.send(m.copy().attr("type", "groupchat").attr("from", to + "/" + s.uid).attr("to", o.jid()).xml());
                }
            }
        } else if (domain.equals(ComehereServer.DOMAIN)) {
            El out = m.copy().attr("from", s.jid());
            srv.deliver(node(to), out, kind);
        }
    }
}
