// Stand-in of the watch platform's server: HTTP on a free loopback port, the file host, geocoding and the watch's part.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.agora.AgoraAPIOnlySignal;
import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import server.Store.Rec;
import server.Store.Watch;

/**
 * Start it with {@link #start()}, point the app at {@link #host()} (system property capsule.host),
 * and play the watch with the watch* methods or the /watch/... paths.
 */
public final class StandInServer {

    /** Thrown by a handler: the answer carries this code and message. */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its path, its query and form parameters, its body and the member its token names. */
    static final class Req {
        String path;
        final Map<String, String> p = new HashMap<>();
        byte[] body = new byte[0];
        String contentType = "";
        Store.Member me;

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        long l(String k) {
            try {
                return Long.parseLong(s(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int i(String k) {
            return (int) l(k);
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean on(String k) {
            return "1".equals(s(k)) || "true".equalsIgnoreCase(s(k));
        }
    }

    interface Handler {
        Object handle(Req r);
    }

    /** The paths that answer without a token. */
    private static final String[] OPEN = {"oauth2/accessToken", "member/regist.json", "member/upass.json",
            "member/checkAccountInfo", "common/msg.json", "common/email.json", "common/checkUpdate", "server/update"};

    final Store store = new Store();
    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Handler> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor;
    private final String host;

    private StandInServer() throws IOException {
        new Api(this).register(routes);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
        host = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Starts a stand-in with an empty store on a free loopback port. */
    public static StandInServer start() {
        try {
            return new StandInServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The API host, e.g. "http://127.0.0.1:PORT/"; the file host is host() + "file/". */
    public String host() {
        return host;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- the watch's part ----

    /** A watch comes online and announces itself; returns its 16-character bind code. */
    public String watchOn(String imei, String devicetype) {
        synchronized (store) {
            Watch w = store.watchByImei(imei);
            if (w == null) {
                w = new Watch();
                w.id = store.nextId();
                w.imei = imei;
                w.bindCode = Long.toHexString(Double.doubleToLongBits(store.random.nextDouble())
                        ^ imei.hashCode()).toUpperCase() + "0000000000000000";
                w.bindCode = w.bindCode.substring(0, 16);
                w.name = "Watch " + imei.substring(Math.max(0, imei.length() - 4));
                store.watches.put(w.id, w);
            }
            w.devicetype = devicetype;
            w.online = true;
            return w.bindCode;
        }
    }

    /** A position report with the battery level; mode "0" GPS, "1" cell towers, "2" WiFi. */
    public void watchPosition(String imei, double lat, double lng, int battery, String mode) {
        watchPosition(imei, lat, lng, battery, mode, null);
    }

    /** A position report at a time ("yyyy-MM-dd HH:mm", now if none); one older than the last is history only. */
    public void watchPosition(String imei, double lat, double lng, int battery, String mode, String time) {
        synchronized (store) {
            Watch w = onlineWatch(imei);
            Rec last = w.lastPosition();
            long now = time == null || time.isEmpty() ? System.currentTimeMillis() : Store.parseTime(time + ":00");
            if (now == 0) {
                throw new Fail("0", "No time " + time + ": yyyy-MM-dd HH:mm");
            }
            int radius = "0".equals(mode) ? 20 : "2".equals(mode) ? 100 : 500, at = w.positions.size();
            Rec p = Rec.of("holderID", w.id, "holderId", w.id, "latitude", lat, "longitude", lng,
                    "address", store.address(lat, lng), "date", Store.time(now), "time", now, "electric", battery,
                    "radius", radius, "locationMode", mode);
            while (at > 0 && w.positions.get(at - 1).l("time") > now) {
                at--;
            }
            w.positions.add(at, p);
            if (p != w.lastPosition()) {
                return;
            }
            int before = w.battery;
            w.battery = battery;
            if (battery <= 20 && before > 20) {
                alert(w, 17, "Battery low: " + battery + "%");
            }
            if (w.commands.remove("getLocation") || w.locating) {
                w.locating = false;
                alert(w, 15, "Location update");
            }
            if (last != null) {
                for (Rec zone : w.list("barrier")) {
                    if (!"0".equals(zone.s("open"))) {
                        double r = Double.parseDouble(zone.s("radius"));
                        double zlat = Double.parseDouble(zone.s("latitude")), zlng = Double.parseDouble(zone.s("longitude"));
                        boolean was = Store.distance(zlat, zlng, (Double) last.get("latitude"), (Double) last.get("longitude")) <= r;
                        boolean is = Store.distance(zlat, zlng, lat, lng) <= r;
                        if (was != is) {
                            alert(w, 12, (is ? "Entered " : "Left ") + zone.s("railName"));
                        }
                    }
                }
            }
        }
    }

    /** An alert at the last position: 14 SOS, 17 low battery, 25 call, 26 power off, 12 safety zone, 15 location. */
    public void watchAlert(String imei, int type) {
        synchronized (store) {
            alert(onlineWatch(imei), type, type == 14 ? "SOS" : "Alert " + type);
        }
    }

    /**
     * A chat message from the watch: text (msgType 0) or a file (1 voice, 6 picture) given as bytes,
     * stored on the file host. Returns its message id.
     */
    public long watchChat(String imei, int msgType, String text, byte[] file, String ext) {
        synchronized (store) {
            Watch w = onlineWatch(imei);
            String url = file == null ? "" : putFile("im/" + imei + "/" + UUID.randomUUID() + "." + ext, file);
            long id = store.nextId();
            store.chat.add(Rec.of("messageId", String.valueOf(id), "msgId", id, "id", id,
                    "from", String.valueOf(w.id), "to", "", "holderId", w.id, "msgType", msgType,
                    "msg", file == null ? text : url, "url", url, "msgTime", System.currentTimeMillis(),
                    "length", file == null ? 0 : Math.max(1, file.length / 1600)));
            for (long m : w.follows.keySet()) {
                store.push(m, payload(w, 2, "Chat", w.name, null));
            }
            return id;
        }
    }

    /** A picture the watch took, stored on the file host and added to the watch's album; returns its URL. */
    public String watchPicture(String imei, byte[] jpg) {
        return watchPicture(imei, jpg, null);
    }

    /**
     * A picture the watch took on a day ("yyyy-MM-dd", now if none), into its album; each has its own upload
     * time. The one taken on the app's takePhoto also goes to the message log (type 27, its URL as msg).
     */
    public String watchPicture(String imei, byte[] jpg, String day) {
        synchronized (store) {
            Watch w = onlineWatch(imei);
            String url = putFile("album/" + imei + "/" + UUID.randomUUID() + ".jpg", jpg);
            long time = day == null || day.isEmpty() ? System.currentTimeMillis() : Store.parseTime(day + " 12:00:00");
            List<Rec> pictures = w.list("picture");
            while (store.find(pictures, "uploadTime", String.valueOf(time)) != null) {
                time++;
            }
            pictures.add(Rec.of("fileId", String.valueOf(store.nextId()), "url", url, "thumbnailUrl", url,
                    "uploadTime", time, "day", Store.day(time)));
            pictures.sort((a, b) -> Long.compare(a.l("uploadTime"), b.l("uploadTime")));
            if (w.commands.remove("takePhoto") || w.photographing) {
                w.photographing = false;
                alert(w, 27, url);
            }
            return url;
        }
    }

    /** The watch reports its steps of a day ("yyyy-MM-dd"; today when null or empty). */
    public void watchSteps(String imei, int steps, String day) {
        synchronized (store) {
            onlineWatch(imei).steps.put(Store.dayOf(day), steps);
        }
    }

    /**
     * Two watches make friends: the first lists the second under the nickname and number given,
     * the second lists the first under its name and SIM number.
     */
    public void watchFriend(String imei, String friendImei, String nick, String mobile) {
        synchronized (store) {
            Watch w = onlineWatch(imei), friend = onlineWatch(friendImei);
            befriend(w, friend, nick, mobile);
            befriend(friend, w, w.name, w.sim);
        }
    }

    private void befriend(Watch w, Watch friend, String nick, String mobile) {
        String user = String.valueOf(w.id), other = String.valueOf(friend.id);
        w.list("friend").removeIf(f -> f.s("imFriendID").equals(other));
        w.list("friend").add(Rec.of("imUserID", user, "imFriendID", other, "nick", nick, "photoFlag", 0,
                "mobile", mobile));
    }

    /**
     * The watch calls its family, by video or by voice only, in a new channel: each follower is
     * pushed cmd 50 (video) or 55 (voice) with the channel. Returns the channel.
     */
    public String watchCall(String imei, boolean voice) {
        synchronized (store) {
            Watch w = onlineWatch(imei);
            w.callChannel = imei + "_" + System.currentTimeMillis();
            w.callVoice = voice;
            for (long m : w.follows.keySet()) {
                Map<String, String> push = payload(w, voice ? 55 : 50, w.name, voice ? "Voice call" : "Video call",
                        null);
                push.put("channel", w.callChannel);
                store.push(m, push);
            }
            return w.callChannel;
        }
    }

    /** The watch gives up its call: each follower is pushed cmd 51 (video) or 56 (voice) with the channel. */
    public void watchCancelCall(String imei) {
        synchronized (store) {
            Watch w = onlineWatch(imei);
            if (w.callChannel == null) {
                throw new Fail("404", "Watch " + imei + " is not calling");
            }
            for (long m : w.follows.keySet()) {
                Map<String, String> push = payload(w, w.callVoice ? 56 : 51, w.name, "Call cancelled", null);
                push.put("channel", w.callChannel);
                store.push(m, push);
            }
            w.callChannel = null;
        }
    }

    /**
     * The watch takes up the call the phone is in with it: accepts the phone's invitation if it is
     * still open, then joins the call's signalling and media channel.
     */
    public void watchAnswer(String imei) {
        int uid = callUid(imei);
        String channel = RtcEngine.current().getChannel();
        AgoraAPIOnlySignal signal = AgoraAPIOnlySignal.getInstance(null, null);
        if (AgoraAPIOnlySignal.INVITED.equals(signal.getInviteState(channel))) {
            signal.peerAccepts(channel, imei);
        }
        signal.peerJoins(channel, imei, uid);
        RtcEngine.current().remoteUserJoined(uid);
    }

    /** The watch hangs up the call the phone is in with it: it leaves an accepted call, else refuses it. */
    public void watchHangup(String imei) {
        int uid = callUid(imei);
        String channel = RtcEngine.current().getChannel();
        AgoraAPIOnlySignal signal = AgoraAPIOnlySignal.getInstance(null, null);
        if (AgoraAPIOnlySignal.ACCEPTED.equals(signal.getInviteState(channel))) {
            signal.peerLeaves(channel, imei, uid);
            RtcEngine.current().remoteUserOffline(uid, Constants.USER_OFFLINE_QUIT);
        } else {
            signal.peerRefuses(channel, imei);
        }
    }

    /** The watch's uid in the call the phone's engine is in with it (a channel "IMEI_time"). */
    private int callUid(String imei) {
        synchronized (store) {
            Watch w = onlineWatch(imei);
            RtcEngine engine = RtcEngine.current();
            if (engine == null || engine.getChannel() == null || !engine.getChannel().startsWith(imei + "_")) {
                throw new Fail("404", "No call with watch " + imei);
            }
            return (int) w.id;
        }
    }

    /** The watch goes offline: settings and commands sent to it are refused (40406) until it reports again. */
    public void watchOff(String imei) {
        synchronized (store) {
            onlineWatch(imei).online = false;
        }
    }

    /** Publishes a new version of the app: checkUpdate offers it to older versions; returns the file's URL. */
    public String publishUpdate(int versionCode, String content, byte[] apk) {
        synchronized (store) {
            String url = putFile("update/" + versionCode + "/app.apk", apk);
            store.update = Store.Rec.of("versionCode", versionCode, "download", url, "content", content);
            return url;
        }
    }

    /** The commands the app has sent to the watch since the last call (e.g. "takePhoto", "chat:<id>"). */
    public List<String> watchCommands(String imei) {
        synchronized (store) {
            Watch w = onlineWatch(imei);
            List<String> out = new ArrayList<>(w.commands);
            w.locating |= w.commands.contains("getLocation");
            w.photographing |= w.commands.contains("takePhoto");
            w.commands.clear();
            return out;
        }
    }

    /** What the platform would push to the member's phone since the last call (payloads as PushMsgUtils reads them). */
    public List<Map<String, String>> pushes(long memberId) {
        synchronized (store) {
            List<Map<String, String>> l = store.pushes.remove(memberId);
            return l == null ? new ArrayList<Map<String, String>>() : l;
        }
    }

    /** The feedback members have sent, each with "memberId", "text" and "type". */
    public List<Map<String, Object>> suggestions() {
        synchronized (store) {
            return new ArrayList<Map<String, Object>>(store.suggestions);
        }
    }

    /** The street address of a point, as the stand-in's geocoding gives it. */
    public String address(double lat, double lng) {
        return store.address(lat, lng);
    }

    /** The places (address, then latitude and longitude) that the stand-in's geocoding finds by name, at most max. */
    public Map<String, double[]> places(String name, int max) {
        return store.places(name, max);
    }

    /** The code made last: a check code sent by "SMS" or mail, or the registration code a watch shows. */
    public String lastCode() {
        synchronized (store) {
            return store.lastCode;
        }
    }

    private Watch onlineWatch(String imei) {
        Watch w = store.watchByImei(imei);
        if (w == null) {
            throw new Fail("404", "Unknown watch " + imei + ": it must come online first");
        }
        w.online = true;
        return w;
    }

    /** Logs the alert for the watch's message list and chat, and pushes it to every follower. */
    void alert(Watch w, int type, String text) {
        Rec p = w.lastPosition();
        double lat = p == null ? 0 : (Double) p.get("latitude"), lng = p == null ? 0 : (Double) p.get("longitude");
        String address = p == null ? "" : p.s("address");
        long now = System.currentTimeMillis();
        long id = store.nextId();
        store.messages.add(Rec.of("messageId", id, "holderId", w.id, "imei", w.imei, "type", type, "name", w.name,
                "address", address, "latitude", String.valueOf(lat), "longitude", String.valueOf(lng),
                "date", Store.time(now), "datatime", Store.time(now), "time", now, "msg", text, "sim", w.sim,
                "ispush", 1, "isRead", 0, "log", true));
        // SOS, safety zone and power off also show in the chat, as alert bubbles (types 4, 8, 10).
        int chatType = type == 14 ? 4 : type == 12 ? 8 : type == 26 ? 10 : 0;
        if (chatType != 0) {
            Rec detail = Rec.of("latitude", lat, "longitude", lng, "address", address, "reportTime", now,
                    "title", text, "content", text, "target", false, "url", "");
            long cid = store.nextId();
            store.chat.add(Rec.of("messageId", String.valueOf(cid), "msgId", cid, "id", cid, "from", String.valueOf(w.id),
                    "to", "", "holderId", w.id, "msgType", chatType, "msg", gson.toJson(detail), "url", "",
                    "msgTime", now, "length", 0, "alert", true));
        }
        for (long m : w.follows.keySet()) {
            Map<String, String> push = payload(w, type, w.name, text, p);
            push.put("logMessageId", String.valueOf(id));
            store.push(m, push);
        }
    }

    Map<String, String> payload(Watch w, int cmd, String title, String body, Rec position) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("cmd", String.valueOf(cmd));
        m.put("holderId", String.valueOf(w.id));
        m.put("name", w.name);
        m.put("datatime", Store.time(System.currentTimeMillis()));
        if (position != null) {
            m.put("address", position.s("address"));
            m.put("latitude", position.s("latitude"));
            m.put("longitude", position.s("longitude"));
        }
        m.put("notification", gson.toJson(Rec.of("sound", "default", "title", title, "body", body)));
        return m;
    }

    String putFile(String key, byte[] bytes) {
        store.files.put(key, bytes);
        return host + "file/" + key;
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            Req r = read(ex);
            if (r.path.startsWith("file/") || r.path.equals("file")) {
                String key = r.path.length() > 5 ? r.path.substring(5) : "";
                if ("POST".equals(ex.getRequestMethod())) {
                    out = upload(r).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain; charset=utf-8";
                } else {
                    synchronized (store) {
                        out = store.files.get(key);
                    }
                    if (out == null) {
                        status = 404;
                        out = "no such file".getBytes(StandardCharsets.UTF_8);
                    }
                    type = key.endsWith(".jpg") ? "image/jpeg" : key.endsWith(".png") ? "image/png"
                            : "application/octet-stream";
                }
            } else if (r.path.startsWith("google/maps/api/geocode/json")) {
                out = geocode(r).getBytes(StandardCharsets.UTF_8);
            } else {
                out = gson.toJson(answer(r)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> answer(Req r) {
        Map<String, Object> env = new LinkedHashMap<>();
        Handler h = routes.get(r.path);
        try {
            if (h == null) {
                throw new Fail("404", "No such path: " + r.path);
            }
            synchronized (store) {
                boolean open = r.path.startsWith("watch/") || r.path.equals("chatfile");
                for (String o : OPEN) {
                    open |= o.equals(r.path);
                }
                if (!open && r.me == null) {
                    throw new Fail("40102", "Invalid token");
                }
                Object result = h.handle(r);
                env.put("code", "1");
                env.put("message", "success");
                env.put("object", result);
            }
        } catch (Fail f) {
            env.put("code", f.code);
            env.put("message", f.getMessage());
        }
        return env;
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        String path = ex.getRequestURI().getRawPath();
        r.path = path.replaceAll("^/+", "");
        parse(ex.getRequestURI().getRawQuery(), r.p);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            r.body = b.toByteArray();
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        r.contentType = ct == null ? "" : ct;
        if (r.contentType.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(r.body, StandardCharsets.UTF_8), r.p);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            synchronized (store) {
                Long id = store.tokens.get(auth.substring(7).trim());
                r.me = id == null ? null : store.members.get(id);
            }
        }
        return r;
    }

    private static void parse(String query, Map<String, String> into) throws UnsupportedEncodingException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** multipart/form-data with the fields "key" (the object key) and "file" (the bytes); answers the file's URL. */
    private String upload(Req r) {
        Map<String, byte[]> parts = multipart(r);
        byte[] key = parts.get("key"), file = parts.get("file");
        if (key == null || file == null) {
            throw new IllegalArgumentException("upload needs the form fields key and file");
        }
        synchronized (store) {
            return putFile(new String(key, StandardCharsets.UTF_8).replaceAll("^/+", ""), file);
        }
    }

    private static Map<String, byte[]> multipart(Req r) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = r.contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = "--" + r.contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 keeps one char per byte, so indexes in the string are indexes in the body.
        String s = new String(r.body, StandardCharsets.ISO_8859_1);
        int at = s.indexOf(boundary);
        while (at >= 0) {
            int headStart = at + boundary.length() + 2;
            int headEnd = s.indexOf("\r\n\r\n", headStart);
            int next = s.indexOf("\r\n" + boundary, headEnd < 0 ? headStart : headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = s.substring(headStart, headEnd);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                byte[] data = new byte[next - headEnd - 4];
                System.arraycopy(r.body, headEnd + 4, data, 0, data.length);
                parts.put(name, data);
            }
            at = next + 2;
        }
        return parts;
    }

    /** Geocoding in Google's JSON shape: the places an address names, or the address computed from latlng. */
    private String geocode(Req r) {
        String[] ll = r.s("latlng").split(",");
        Map<String, Object> json = new LinkedHashMap<>();
        try {
            Map<String, double[]> places = new LinkedHashMap<>();
            if (r.p.containsKey("address")) {
                places = store.places(r.s("address"), 10);
            } else {
                double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
                places.put(store.address(lat, lng), new double[]{lat, lng});
            }
            List<Object> results = new ArrayList<>();
            for (Map.Entry<String, double[]> e : places.entrySet()) {
                results.add(Rec.of("formatted_address", e.getKey(),
                        "geometry", Rec.of("location", Rec.of("lat", e.getValue()[0], "lng", e.getValue()[1]))));
            }
            json.put("results", results);
            json.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        } catch (RuntimeException e) {
            json.put("results", new ArrayList<>());
            json.put("status", "INVALID_REQUEST");
        }
        return gson.toJson(json);
    }
}
