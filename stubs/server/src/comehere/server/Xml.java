/*
 * Stand-in for the app's back end (XMPP + HTTP server), part of stubs/server: see ComehereServer.
 * Here: a small tolerant streaming XML reader for XMPP streams, and an element tree that writes
 * itself back as XML.
 */
package comehere.server;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Xml {

    private Xml() {
    }

    /** One XML element: name, attributes, child elements and its text. */
    static final class El {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<El> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
        El parent;
        boolean empty;
        /** The stream header (left open) or the stream end. */
        boolean streamOpen, streamEnd;

        El(String name) {
            this.name = name;
        }

        El attr(String k, String v) {
            if (v != null) {
                attrs.put(k, v);
            }
            return this;
        }

        String attr(String k) {
            return attrs.get(k);
        }

        El add(El child) {
            child.parent = this;
            children.add(child);
            return this;
        }

        El text(String t) {
            if (t != null) {
                text.append(t);
            }
            return this;
        }

        String text() {
            return text.toString();
        }

        /** The namespace: own xmlns or the parent's. */
        String ns() {
            String ns = attrs.get("xmlns");
            if (ns != null) {
                return ns;
            }
            return parent == null ? null : parent.ns();
        }

        El child(String name) {
            for (El c : children) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
            return null;
        }

        El child(String name, String ns) {
            for (El c : children) {
                if (c.name.equals(name) && ns.equals(c.ns())) {
                    return c;
                }
            }
            return null;
        }

        String childText(String name) {
            El c = child(name);
            return c == null ? null : c.text();
        }

        /** A copy of this element without its parent link. */
        El copy() {
            El e = new El(name);
            e.attrs.putAll(attrs);
            e.text.append(text);
            for (El c : children) {
                e.add(c.copy());
            }
            return e;
        }

        String xml() {
            StringBuilder sb = new StringBuilder();
            write(sb);
            return sb.toString();
        }

        private void write(StringBuilder sb) {
            sb.append('<').append(name);
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
            }
            if (children.isEmpty() && text.length() == 0) {
                sb.append("/>");
                return;
            }
            sb.append('>').append(esc(text.toString()));
            for (El c : children) {
                c.write(sb);
            }
            sb.append("</").append(name).append('>');
        }
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reads top-level items of an XMPP stream: the stream header, whole stanzas, the stream end. */
    static final class StreamReader {
        private final Reader in;
        private int peeked = -2;

        StreamReader(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            if (peeked != -2) {
                int c = peeked;
                peeked = -2;
                return c;
            }
            return in.read();
        }

        private int peek() throws IOException {
            if (peeked == -2) {
                peeked = in.read();
            }
            return peeked;
        }

        private int need() throws IOException {
            int c = read();
            if (c < 0) {
                throw new IOException("end of stream inside XML");
            }
            return c;
        }

        /** The next stanza, the stream header or end, or null at the end of input. */
        El next() throws IOException {
            while (true) {
                int c = read();
                if (c < 0) {
                    return null;
                }
                if (Character.isWhitespace(c)) {
                    continue;
                }
                if (c != '<') {
                    throw new IOException("text outside a stanza");
                }
                c = peek();
                if (c == '?' || c == '!') {
                    skipMarkup();
                    continue;
                }
                if (c == '/') {
                    read();
                    El end = new El(readName());
                    skipTo('>');
                    end.streamEnd = true;
                    return end;
                }
                El e = readStartTag(null);
                if (e.name.equals("stream") || e.name.endsWith(":stream")) {
                    e.streamOpen = true;
                    return e;
                }
                if (!e.empty) {
                    readContent(e);
                }
                return e;
            }
        }

        /** After '<' with '?' or '!' next: skips a declaration, PI or comment; CDATA is read by the caller. */
        private void skipMarkup() throws IOException {
            int c = need();
            if (c == '?') {
                skipUntil("?>");
            } else if (peek() == '-') {
                skipUntil("-->");
            } else {
                skipTo('>');
            }
        }

        private void skipUntil(String end) throws IOException {
            int matched = 0;
            while (matched < end.length()) {
                int c = need();
                if (c == end.charAt(matched)) {
                    matched++;
                } else {
                    matched = c == end.charAt(0) ? 1 : 0;
                }
            }
        }

        private void skipTo(char end) throws IOException {
            while (need() != end) {
                // skip
            }
        }

        private String readName() throws IOException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int c = peek();
                if (c < 0 || Character.isWhitespace(c) || c == '>' || c == '/' || c == '=') {
                    break;
                }
                sb.append((char) read());
            }
            return sb.toString();
        }

        private void skipSpace() throws IOException {
            while (Character.isWhitespace(peek())) {
                read();
            }
        }

        /** Reads "name attr='v' ...>" or ".../>" after the '<'. */
        private El readStartTag(El parent) throws IOException {
            El e = new El(readName());
            e.parent = parent;
            while (true) {
                skipSpace();
                int c = need();
                if (c == '>') {
                    return e;
                }
                if (c == '/') {
                    skipTo('>');
                    e.empty = true;
                    return e;
                }
                peeked = c;
                String an = readName();
                skipSpace();
                if (need() != '=') {
                    throw new IOException("bad attribute " + an);
                }
                skipSpace();
                int q = need();
                StringBuilder v = new StringBuilder();
                while (true) {
                    int d = need();
                    if (d == q) {
                        break;
                    }
                    if (d == '&') {
                        v.append(readEntity());
                    } else {
                        v.append((char) d);
                    }
                }
                e.attrs.put(an, v.toString());
            }
        }

        private void readContent(El e) throws IOException {
            while (true) {
                int c = need();
                if (c == '&') {
                    e.text.append(readEntity());
                } else if (c != '<') {
                    e.text.append((char) c);
                } else {
                    c = peek();
                    if (c == '/') {
                        read();
                        readName();
                        skipTo('>');
                        return;
                    } else if (c == '!') {
                        read();
                        if (peek() == '[') {
                            skipUntil("[CDATA[");
                            readCdata(e.text);
                        } else if (peek() == '-') {
                            skipUntil("-->");
                        } else {
                            skipTo('>');
                        }
                    } else if (c == '?') {
                        skipUntil("?>");
                    } else {
                        El child = readStartTag(e);
                        e.children.add(child);
                        if (!child.empty) {
                            readContent(child);
                        }
                    }
                }
            }
        }

        private void readCdata(StringBuilder sb) throws IOException {
            int start = sb.length();
            while (true) {
                sb.append((char) need());
                int n = sb.length();
                if (n - start >= 3 && sb.charAt(n - 1) == '>' && sb.charAt(n - 2) == ']'
                        && sb.charAt(n - 3) == ']') {
                    sb.setLength(n - 3);
                    return;
                }
            }
        }

        private String readEntity() throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = need()) != ';') {
                sb.append((char) c);
                if (sb.length() > 10) {
                    return "&" + sb;
                }
            }
            String n = sb.toString();
            switch (n) {
            case "lt": return "<";
            case "gt": return ">";
            case "amp": return "&";
            case "quot": return "\"";
            case "apos": return "'";
            default:
                try {
                    int cp = n.startsWith("#x") ? Integer.parseInt(n.substring(2), 16)
                            : Integer.parseInt(n.substring(1));
                    return new String(Character.toChars(cp));
                } catch (RuntimeException ex) {
                    return "&" + n + ";";
                }
            }
        }
    }
}
