/*
 * Stand-in for the app's back end (XMPP + HTTP server), part of stubs/server: see ComehereServer.
 * Here: the HTTP side. upload_serve/{upload,sendmsg,verifymsg,update,feedback}/execute.do answer
 * {"status":0|1,"msg":...,"data":...}; uploaded files are served under upload_serve/upload/;
 * GET /admin/courier?username=<uid>&status=2|1|0 decides a courier verification.
 * Parameters come from the query string and a form-urlencoded, multipart or JSON body.
 */
package comehere.server;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class Http {

    static final int AVATAR = 1, IMAGE = 2, SOUND = 3;
    private static final int THUMB_SIZE = 120;

    private final ComehereServer srv;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "comehere-http");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();

    Http(ComehereServer srv, InetSocketAddress addr) throws IOException {
        this.srv = srv;
        server = HttpServer.create(addr, 50);
        server.createContext("/", this::serve);
        server.setExecutor(pool);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Request parameters: text values, and raw bytes of uploaded file parts. */
    private static final class Params {
        final Map<String, String> text = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String get(String k) {
            return text.get(k);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.startsWith("/upload_serve/upload/") && !path.endsWith("/execute.do")) {
                file(ex, path.substring("/upload_serve/upload/".length()));
                return;
            }
            Params p = params(ex);
            switch (path) {
            case "/upload_serve/upload/execute.do":
                upload(ex, p);
                break;
            case "/upload_serve/sendmsg/execute.do":
                sendSms(ex, p);
                break;
            case "/upload_serve/verifymsg/execute.do":
                verifySms(ex, p);
                break;
            case "/upload_serve/update/execute.do": {
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("versionCode", 1);
                v.put("versionName", "1.0");
                String host = ex.getRequestHeaders().getFirst("Host");
                v.put("url", "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/upload_serve/update/comehere.apk");
                reply(ex, 200, 0, "ok", v);
                break;
            }
            case "/upload_serve/feedback/execute.do":
                feedback(ex, p);
                break;
            case "/admin/courier":
                courier(ex, p);
                break;
            default:
                reply(ex, 404, 1, "not found", null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, 1, "server error", null);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, int status, String msg, Object data) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("msg", msg);
        m.put("data", data == null ? "" : data);
        byte[] b = Json.write(m).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private void file(HttpExchange ex, String rel) throws IOException {
        Path f = srv.uploadFile(rel);
        if (f == null || !Files.isRegularFile(f)) {
            reply(ex, 404, 1, "not found", null);
            return;
        }
        String n = f.getFileName().toString().toLowerCase();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : Files.size(f));
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                Files.copy(f, os);
            }
        }
    }

    // ---- parameters ----

    private static Params params(HttpExchange ex) throws IOException {
        Params p = new Params();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (body.length == 0) {
            return p;
        }
        if (ct.startsWith("multipart/")) {
            int b = ct.indexOf("boundary=");
            if (b >= 0) {
                String boundary = ex.getRequestHeaders().getFirst("Content-Type").substring(b + 9).replace("\"", "");
                multipart(body, boundary.split(";")[0].trim(), p);
            }
        } else {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            Map<String, Object> json = s.startsWith("{") ? Json.object(s) : null;
            if (json != null) {
                for (Map.Entry<String, Object> e : json.entrySet()) {
                    p.text.put(e.getKey(), Json.str(e.getValue()));
                }
            } else {
                form(s, p);
            }
        }
        return p;
    }

    private static void form(String s, Params p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.text.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void multipart(byte[] body, String boundary, Params p) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) {
                return;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // the CRLF before the delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            String name = headerParam(head, "name");
            if (name != null) {
                if (headerParam(head, "filename") != null) {
                    p.files.put(name, content);
                } else {
                    p.text.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- endpoints ----

    private void upload(HttpExchange ex, Params p) throws IOException {
        byte[] bytes = p.files.get("data");
        if (bytes == null && p.get("data") != null) {
            // Base64 with line breaks; a '+' may arrive as a space when the form was not encoded.
            String b64 = p.get("data").replace(' ', '+').replaceAll("[\\r\\n\\t]", "");
            try {
                bytes = Base64.getDecoder().decode(b64);
            } catch (IllegalArgumentException e) {
                bytes = null;
            }
        }
        if (bytes == null || bytes.length == 0) {
            reply(ex, 200, 1, "上传失败：没有文件数据", null);
            return;
        }
        int type = (int) Json.num(p.get("filetype"), IMAGE);
        String name = p.get("filename") == null ? "" : p.get("filename").replaceAll("[^A-Za-z0-9_.-]", "");
        if (name.isEmpty()) {
            name = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        }
        if (type == SOUND) {
            String rel = store("sound/" + name, "", bytes);
            reply(ex, 200, 0, "上传成功", rel);
            return;
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) {
            reply(ex, 200, 1, "上传失败：不是图片", null);
            return;
        }
        String dir = type == AVATAR ? "avatar/" : "image/";
        String ext = bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' ? ".png" : ".jpg";
        String imageRel = store(dir + name, ext, bytes);
        String thumbRel = store(imageRel.substring(0, imageRel.length() - ext.length()) + "_thumb", ".jpg", thumbnail(img));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("thumbUrl", thumbRel);
        d.put("imageUrl", imageRel);
        reply(ex, 200, 0, "上传成功", d);
    }

    /** Stores bytes under a new relative path (never overwriting: a served path keeps its content). */
    private String store(String base, String ext, byte[] bytes) throws IOException {
        synchronized (srv) {
            String rel = base + ext;
            for (int n = 1; Files.exists(srv.uploadFile(rel)); n++) {
                rel = base + "_" + n + ext;
            }
            Path f = srv.uploadFile(rel);
            Files.createDirectories(f.getParent());
            Files.write(f, bytes, StandardOpenOption.CREATE_NEW);
            return rel;
        }
    }

    private static byte[] thumbnail(BufferedImage img) throws IOException {
        double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        t.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, java.awt.Color.WHITE, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(t, "jpg", out);
        return out.toByteArray();
    }

    private void sendSms(HttpExchange ex, Params p) throws IOException {
        String mobile = p.get("username") == null ? "" : p.get("username").trim();
        if (!mobile.matches("1\\d{10}")) {
            reply(ex, 200, 1, "手机号码不正确", null);
            return;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (srv) {
            srv.st.smsCodes.put(mobile, code);
            srv.changed();
        }
        srv.sms("SMS", mobile, code);
        reply(ex, 200, 0, "验证码已发送", null);
    }

    private void verifySms(HttpExchange ex, Params p) throws IOException {
        String mobile = p.get("username") == null ? "" : p.get("username").trim();
        String code = p.get("code") == null ? "" : p.get("code").trim();
        String sent;
        synchronized (srv) {
            sent = srv.st.smsCodes.get(mobile);
        }
        if (sent == null) {
            reply(ex, 200, 1, "请先获取验证码", null);
        } else if (!sent.equals(code)) {
            reply(ex, 200, 1, "验证码错误", null);
        } else {
            reply(ex, 200, 0, "验证成功", null);
        }
    }

    private void feedback(HttpExchange ex, Params p) throws IOException {
        String content = p.get("content");
        if (content == null || content.trim().isEmpty()) {
            reply(ex, 200, 1, "反馈内容为空", null);
            return;
        }
        String line = System.currentTimeMillis() + " " + p.get("username") + " " + content.replace('\n', ' ') + "\n";
        synchronized (srv) {
            Files.write(srv.dataDir.resolve("feedback.log"), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        reply(ex, 200, 0, "ok", "感谢您的反馈！");
    }

    private void courier(HttpExchange ex, Params p) throws IOException {
        String uid = p.get("username") == null ? "" : p.get("username").trim();
        int status = (int) Json.num(p.get("status"), -1);
        if (status < 0 || status > 2) {
            reply(ex, 400, 1, "status must be 0, 1 or 2", null);
            return;
        }
        boolean ok;
        synchronized (srv) {
            ok = srv.customIqs.decideCourier(uid, status);
            srv.changed();
        }
        if (ok) {
            reply(ex, 200, 0, "ok", status);
        } else {
            reply(ex, 404, 1, "no such user", null);
        }
    }
}
