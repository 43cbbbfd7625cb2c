/*
 * Stand-in for the app's REST backend (the real server is not available). Written from the app's
 * callers (com.syvotec.linx.rest.RestUrlGenerator / RestUtil and the api/* reply classes): same
 * paths, parameter names and JSON shapes. Listens on 127.0.0.1 only; the app reaches it through
 * its linx_api_url setting ("http://127.0.0.1:<port>/").
 *
 * Start: java -cp <classpath> stubs.rest.RestStandIn --port 8080 [--dir DATA_DIR]
 *        [--xmpp-host 127.0.0.1] [--xmpp-port 5222]
 */
package stubs.rest;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The stand-in server: users, sessions, PINs, photos, rooms, HeartLinks, address book, SMS, bots. */
public class RestStandIn {
    /** XMPP domain of the app's JIDs (JidUtils: "<userid>@chat.example"). */
    public static final String XMPP_DOMAIN = "chat.example";
    /** The XMPP server's MUC service (prosody.cfg.lua). */
    public static final String MUC_HOST = "conference." + XMPP_DOMAIN;
    /** Free SMS per user and recipient number (the app's CoreApplication.FREE_SMS_MAX_AMD). */
    public static final int SMS_ALLOWANCE = 3;

    static class User {
        String userid, mobile, unique_id, first_name, last_name, dob, gender, about, location, photo_id;
        String email, password, xmpp_password;
        boolean verified, email_verified;
        /** Free SMS left per recipient number (its digits); SMS_ALLOWANCE when not yet used. */
        Map<String, Integer> sms_remaining = new HashMap<>();
        Map<String, String> settings = new HashMap<>();
        /** HeartLinks: userid of the candidate -> "yes"/"no". */
        Map<String, String> choices = new HashMap<>();
        /** Address-book matches: userids of users whose mobile is in this user's address book. */
        Set<String> contacts = new LinkedHashSet<>();
    }

    static class Session {
        String key, userid;
        long expire_at;
    }

    static class Pin {
        String min, tuserid, pin;
    }

    static class Photo {
        String fileid, owner, md5sum, filename;
        /** A file sent in a chat (transfer=1), not one of the owner's profile photos. */
        boolean transfer;
    }

    static class Room {
        String name, node_id, parent_id, parent_name, owner, icon;
    }

    static class Bot {
        String userid, unique_id, display_name, photo_id;
    }

    /** Everything kept, saved as one JSON file (photo bytes beside it) when a folder is given. */
    static class State {
        int next_user = 1, next_pin = 1, next_file = 1;
        Map<String, User> users = new LinkedHashMap<>();
        Map<String, Session> sessions = new HashMap<>();
        /** Last SMS PIN request per mobile number. */
        Map<String, Pin> pins = new HashMap<>();
        /** Registration tokens handed out (GET register); a registration must bring one. */
        Set<String> tokens = new LinkedHashSet<>();
        /** Pending e-mail PIN per userid. */
        Map<String, String> email_pins = new HashMap<>();
        Map<String, Photo> photos = new LinkedHashMap<>();
        Map<String, Room> rooms = new LinkedHashMap<>();
        List<Bot> bots = new ArrayList<>();
    }

    /** A reply: HTTP status, content type and body. */
    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> memoryPhotos = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private final List<String> botCommands = new ArrayList<>();
    private State state = new State();
    private File dataDir;
    private XmppAccounts xmpp;
    private HttpServer server;
    private long sessionTtl = 30L * 24 * 60 * 60 * 1000;

    public static void main(String[] args) throws Exception {
        int port = 8080, xmppPort = 5222;
        String dir = null, xmppHost = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--dir": dir = args[i + 1]; break;
                case "--xmpp-host": xmppHost = args[i + 1]; break;
                case "--xmpp-port": xmppPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new RestStandIn().start(port, dir == null ? null : new File(dir), xmppHost, xmppPort);
    }

    /**
     * Starts listening on 127.0.0.1:port (0 = any free port, see getPort). dataDir null keeps
     * everything in memory; xmppHost null skips the XMPP account step.
     */
    public synchronized RestStandIn start(int port, File dataDir, String xmppHost, int xmppPort) throws IOException {
        this.dataDir = dataDir;
        this.xmpp = xmppHost == null ? null : new XmppAccounts(xmppHost, xmppPort, XMPP_DOMAIN);
        if (dataDir != null && new File(dataDir, "state.json").exists()) {
            state = gson.fromJson(new String(Files.readAllBytes(new File(dataDir, "state.json").toPath()),
                    StandardCharsets.UTF_8), State.class);
        }
        if (state.bots.isEmpty()) {
            addBot("triviabot", "triviabot", "Trivia Bot");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        log("listening on " + baseUrl() + (dataDir != null ? " data " + dataDir : " (in memory)")
                + (xmpp != null ? " xmpp " + xmppHost + ":" + xmppPort : " (no xmpp)"));
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's linx_api_url setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The PIN in the last registration SMS sent to mobile (with or without "+"), or null. */
    public synchronized String lastPin(String mobile) {
        Pin pin = state.pins.get(digits(mobile));
        return pin == null ? null : pin.pin;
    }

    /** The PIN in the last verification mail sent to email, or null. */
    public synchronized String lastEmailPin(String email) {
        User user = userByEmail(email);
        return user == null ? null : state.email_pins.get(user.userid);
    }

    /** Every SMS and mail "sent" so far, oldest first. */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    /** Every game-bot command received so far, oldest first, as "bot command room from". */
    public synchronized List<String> botCommands() {
        return new ArrayList<>(botCommands);
    }

    /** Lifetime of new sessions in ms (default 30 days). */
    public synchronized void setSessionTtl(long ms) {
        sessionTtl = ms;
    }

    public synchronized void addBot(String userid, String uniqueId, String displayName) {
        Bot bot = new Bot();
        bot.userid = userid;
        bot.unique_id = uniqueId;
        bot.display_name = displayName;
        state.bots.add(bot);
    }

    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders().getFirst("Content-Type"), body);
                if (!"GET".equals(exchange.getRequestMethod())) {
                    save();
                }
            }
        } catch (Exception e) {
            log("error on " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + ": " + e);
            reply = json(500, error("server-error"));
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + reply.code);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, Map<String, String> q, String contentType, byte[] body)
            throws Exception {
        List<String> p = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                p.add(URLDecoder.decode(part, "UTF-8"));
            }
        }
        String route = method + " " + (p.isEmpty() ? "" : p.get(0)) + "/" + (p.size() - 1);

        // Calls made before there is a session.
        switch (route) {
            case "GET register/0": return registrationToken();
            case "POST register/0": return submitRegistration(q);
            case "GET register/1": if (p.get(1).equals("pin")) return newPin(q); break;
            case "PUT register/0": return validateMin(q);
            case "POST email/1": if (p.get(1).equals("auth")) return emailLogin(q, form(body).get("password")); break;
            case "PUT email/1": if (p.get(1).equals("auth")) return forgotPassword(q); break;
            case "POST auth/0": return deviceLogin(q);
            default: break;
        }

        Session session = state.sessions.get(q.get("session_key"));
        if (session == null || session.expire_at < System.currentTimeMillis()) {
            return json(401, error("invalid-session"));
        }
        User me = state.users.get(session.userid);
        switch (route) {
            case "GET profile/0": return ok("data", profile(me));
            case "PUT profile/0": return editProfile(me, q);
            case "GET profile/1": return userProfile(p.get(1));
            case "DELETE profile/1": return deleteAccount(me, p.get(1));
            case "GET profile/2":
                if (p.get(2).equals("photos")) return userPhotos(p.get(1));
                if (p.get(2).equals("rooms")) return userRooms(p.get(1));
                break;
            case "POST photo/0": return upload(me, contentType, body, null);
            case "GET photo/1": return photoBytes(p.get(1), false);
            case "GET photo/2": if (p.get(2).equals("preview")) return photoBytes(p.get(1), true); break;
            case "DELETE photo/1": return deletePhoto(me, p.get(1));
            case "POST muc/2": if (p.get(2).equals("icon")) return upload(me, contentType, body, roomName(p.get(1))); break;
            case "GET muc/2":
                if (p.get(2).equals("icon")) return roomIcon(roomName(p.get(1)));
                // Room messages go through the XMPP server, which keeps the history; none reach this one.
                if (p.get(2).equals("history")) return ok("data", new ArrayList<>());
                break;
            case "GET muc/3":
                if (p.get(2).equals("photos")) return userPhotos(p.get(3));
                if (p.get(2).equals("profile")) return userProfile(p.get(3));
                break;
            case "GET search/0": return search(q.get("query"));
            case "GET search/1": if (p.get(1).equals("rooms")) return searchRooms(q); break;
            case "GET settings/0": return settings(me);
            case "PUT settings/0": return putSettings(me, q);
            case "GET chatlinx/0": return candidates(me);
            case "PUT chatlinx/0": return choice(me, q);
            case "POST abm/0": return addressBook(me, body);
            case "GET gamebots/0": return ok("data", state.bots);
            case "POST gamebots/4": return botCommand(me, p.get(1), p.get(2), p.get(3), p.get(4));
            case "POST sms/0": return sendSms(me, q);
            case "GET sms/1": return ok("sms_remaining", String.valueOf(me.sms_remaining.getOrDefault(digits(p.get(1)), SMS_ALLOWANCE)));
            case "POST email/0": return q.containsKey("pin") ? verifyEmailPin(me, q.get("pin")) : registerEmail(me, q, form(body).get("password"));
            case "PUT email/0": return verifyEmailPin(me, q.get("pin"));
            case "GET email/0": return emailState(me);
            default: break;
        }
        return json(404, error("not-found"));
    }

    // --- registration and sessions ----------------------------------------------------------

    private Reply registrationToken() {
        Map<String, Object> register = new LinkedHashMap<>();
        register.put("token", randomHex(8));
        state.tokens.add((String) register.get("token"));
        return ok("register", register);
    }

    /** A new number gets a userid and a PIN by SMS; a known one gets duplicate-username. */
    private Reply submitRegistration(Map<String, String> q) {
        if (!state.tokens.contains(q.get("token"))) {
            return json(200, error("invalid-token"));
        }
        String min = digits(q.get("min"));
        if (min.isEmpty()) {
            return json(200, error("invalid-min"));
        }
        if (userByMobile(min) != null) {
            return json(200, error("duplicate-username"));
        }
        User user = new User();
        user.userid = "u" + state.next_user++ + randomHex(4); // unique on an XMPP server that outlives this store
        user.mobile = min;
        state.users.put(user.userid, user);
        sendPin(min);
        Map<String, Object> register = new LinkedHashMap<>();
        register.put("userid", user.userid);
        return ok("register", register);
    }

    private Reply newPin(Map<String, String> q) {
        String min = digits(q.get("min"));
        if (userByMobile(min) == null) {
            return json(200, error("not-registered"));
        }
        Map<String, Object> register = new LinkedHashMap<>();
        register.put("tuserid", sendPin(min).tuserid);
        return ok("register", register);
    }

    /** Only the last PIN sent to the number validates; it opens a new session. */
    private Reply validateMin(Map<String, String> q) throws Exception {
        String min = digits(q.get("min"));
        Pin pin = state.pins.get(min);
        User user = userByMobile(min);
        if (pin == null || user == null || !pin.pin.equals(q.get("pin"))) {
            return json(200, error("invalid-pin"));
        }
        state.pins.remove(min);
        user.verified = true;
        return ok("session", newSession(user));
    }

    private Reply emailLogin(Map<String, String> q, String password) throws Exception {
        User user = userByEmail(q.get("email"));
        if (user == null || user.password == null || !user.password.equals(password)) {
            return json(200, error("invalid-login"));
        }
        if (!user.email_verified) {
            return json(200, error("not-verified"));
        }
        return ok("session", newSession(user));
    }

    /** The device key: Base64 of "<min>\0<device id>\0<domain>"; a verified number gets a new session. */
    private Reply deviceLogin(Map<String, String> q) throws Exception {
        String key = q.get("key") == null ? "" : new String(Base64.getMimeDecoder().decode(q.get("key")), "UTF-8");
        User user = userByMobile(digits(key.split("\0", -1)[0]));
        if (user == null || !user.verified) {
            return json(200, error("invalid-key"));
        }
        return ok("session", newSession(user));
    }

    /** Mails a new password. */
    private Reply forgotPassword(Map<String, String> q) {
        User user = userByEmail(q.get("email"));
        if (user == null) {
            return json(200, error("not-found"));
        }
        user.password = randomHex(4);
        send("MAIL to " + user.email + ": Your new Linx password is: " + user.password);
        return ok(null, null);
    }

    /**
     * Replaces the user's sessions with a new one and gives the XMPP account the password
     * "SKEY:" + key, as RestUtil.saveNewSession stores it.
     */
    private Map<String, Object> newSession(User user) throws Exception {
        state.sessions.values().removeIf(s -> s.userid.equals(user.userid));
        Session session = new Session();
        session.key = randomHex(16);
        session.userid = user.userid;
        session.expire_at = System.currentTimeMillis() + sessionTtl;
        state.sessions.put(session.key, session);
        if (xmpp != null) {
            String password = "SKEY:" + session.key;
            try {
                xmpp.setPassword(user.userid, user.xmpp_password, password);
                user.xmpp_password = password;
                log("XMPP account " + user.userid + "@" + XMPP_DOMAIN + " set to the new session key");
            } catch (Exception e) {
                log("XMPP account " + user.userid + " FAILED: " + e);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("userid", user.userid);
        reply.put("key", session.key);
        reply.put("expire_at", String.valueOf(session.expire_at));
        return reply;
    }

    private Pin sendPin(String min) {
        Pin pin = new Pin();
        pin.min = min;
        pin.tuserid = "t" + state.next_pin++;
        pin.pin = String.format("%04d", random.nextInt(10000));
        state.pins.put(min, pin);
        send("SMS to +" + min + ": Your Linx registration PIN is: " + pin.pin);
        return pin;
    }

    // --- profile ----------------------------------------------------------------------------

    private static final List<String> EDITABLE = Arrays.asList(
            "first_name", "last_name", "unique_id", "dob", "gender", "about", "location", "photo_id");

    /** Sets the given fields (profile creation sends three, an edit one); unique_id must be free. */
    private Reply editProfile(User me, Map<String, String> q) {
        String uniqueId = q.get("unique_id");
        if (uniqueId != null) {
            User other = userByUniqueId(uniqueId);
            if (uniqueId.isEmpty() || (other != null && other != me)) {
                return json(200, error("duplicate-userid"));
            }
        }
        for (String field : q.keySet()) {
            if (!field.equals("session_key") && !EDITABLE.contains(field)) {
                return json(200, error("invalid-field"));
            }
        }
        for (String field : EDITABLE) {
            if (q.containsKey(field)) {
                String value = q.get(field);
                switch (field) {
                    case "first_name": me.first_name = value; break;
                    case "last_name": me.last_name = value; break;
                    case "unique_id": me.unique_id = value; break;
                    case "dob": me.dob = value; break;
                    case "gender": me.gender = value; break;
                    case "about": me.about = value; break;
                    case "location": me.location = value; break;
                    default: me.photo_id = value; break;
                }
            }
        }
        return ok("data", profile(me));
    }

    private Reply userProfile(String id) {
        User user = find(id);
        return user == null ? json(200, error("not-found")) : ok("data", profile(user));
    }

    private Map<String, Object> profile(User u) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userid", u.userid);
        data.put("unique_id", u.unique_id);
        data.put("location", u.location);
        data.put("gender", u.gender);
        data.put("dob", u.dob);
        data.put("first_name", u.first_name);
        data.put("last_name", u.last_name);
        data.put("email", u.email);
        data.put("about", u.about);
        data.put("mobile", u.mobile);
        data.put("photo_id", u.photo_id);
        data.put("email_verified", u.email_verified ? "1" : "0");
        return data;
    }

    /** A user deletes only their own account: profile, sessions, photos and the XMPP account. */
    private Reply deleteAccount(User me, String userid) throws IOException {
        if (!me.userid.equals(userid)) {
            return json(403, error("forbidden"));
        }
        if (xmpp != null && me.xmpp_password != null) {
            try {
                xmpp.delete(me.userid, me.xmpp_password);
            } catch (Exception e) {
                log("XMPP account delete " + me.userid + " FAILED: " + e);
            }
        }
        for (Photo photo : new ArrayList<>(state.photos.values())) {
            if (photo.owner.equals(me.userid)) {
                removePhoto(photo);
            }
        }
        state.sessions.values().removeIf(s -> s.userid.equals(me.userid));
        state.email_pins.remove(me.userid);
        state.pins.remove(me.mobile);
        state.users.remove(me.userid);
        return ok(null, null);
    }

    // --- photos and room icons --------------------------------------------------------------

    /** Stores a multipart upload; with room it becomes that room's icon and the room is recorded. */
    private Reply upload(User me, String contentType, byte[] body, String room) throws IOException {
        Map<String, String> fields = new HashMap<>();
        byte[] file = parseMultipart(contentType, body, fields);
        if (file == null) {
            return json(200, error("no-file"));
        }
        Photo photo = new Photo();
        photo.fileid = "f" + state.next_file++ + randomHex(4);
        photo.owner = me.userid;
        photo.md5sum = fields.get("md5sum");
        photo.filename = fields.get("filename");
        photo.transfer = "1".equals(fields.get("transfer"));
        state.photos.put(photo.fileid, photo);
        if (dataDir != null) {
            File dir = new File(dataDir, "photos");
            dir.mkdirs();
            Files.write(new File(dir, photo.fileid).toPath(), file);
        } else {
            memoryPhotos.put(photo.fileid, file);
        }
        if (room != null) {
            Room r = state.rooms.get(room);
            if (r == null) {
                r = new Room();
                r.name = room;
                r.node_id = room;
                r.owner = me.userid;
                state.rooms.put(room, r);
            }
            if (r.icon != null && state.photos.containsKey(r.icon)) {
                removePhoto(state.photos.get(r.icon));
            }
            r.icon = photo.fileid;
        }
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("fileid", photo.fileid);
        f.put("md5sum", photo.md5sum);
        return ok("file", f);
    }

    private Reply photoBytes(String fileid, boolean preview) throws IOException {
        byte[] bytes = readPhoto(fileid);
        if (bytes == null) {
            return json(404, error("not-found"));
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (preview && image != null && Math.max(image.getWidth(), image.getHeight()) > 160) {
            double scale = 160.0 / Math.max(image.getWidth(), image.getHeight());
            int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "jpg", out);
            return new Reply(200, "image/jpeg", out.toByteArray());
        }
        return new Reply(200, image == null ? "application/octet-stream" : imageType(bytes), bytes);
    }

    private Reply deletePhoto(User me, String fileid) throws IOException {
        Photo photo = state.photos.get(fileid);
        if (photo == null) {
            return json(200, error("not-found"));
        }
        if (!photo.owner.equals(me.userid)) {
            return json(403, error("forbidden"));
        }
        removePhoto(photo);
        return ok(null, null);
    }

    private void removePhoto(Photo photo) throws IOException {
        state.photos.remove(photo.fileid);
        memoryPhotos.remove(photo.fileid);
        if (dataDir != null) {
            Files.deleteIfExists(new File(new File(dataDir, "photos"), photo.fileid).toPath());
        }
        User owner = state.users.get(photo.owner);
        if (owner != null && photo.fileid.equals(owner.photo_id)) {
            owner.photo_id = null;
        }
    }

    /** The user's profile photos (not room icons or files sent in chats). */
    private Reply userPhotos(String id) {
        User user = find(id);
        if (user == null) {
            return json(200, error("not-found"));
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Photo photo : state.photos.values()) {
            if (photo.owner.equals(user.userid) && !photo.transfer && !isRoomIcon(photo.fileid)) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("fileid", photo.fileid);
                f.put("md5sum", photo.md5sum);
                data.add(f);
            }
        }
        return ok("data", data);
    }

    private Reply roomIcon(String room) throws IOException {
        Room r = state.rooms.get(room);
        return r == null || r.icon == null ? json(404, error("not-found")) : photoBytes(r.icon, false);
    }

    private boolean isRoomIcon(String fileid) {
        for (Room room : state.rooms.values()) {
            if (fileid.equals(room.icon)) {
                return true;
            }
        }
        return false;
    }

    // --- search and rooms -------------------------------------------------------------------

    private Reply search(String query) {
        if (query == null || query.isEmpty()) {
            return json(200, error("not-found"));
        }
        User user = find(query); // a unique_id, or a JID (as a chat notification sends its sender's) by its userid
        if (user == null && !digits(query).isEmpty() && digits(query).length() == query.replace("+", "").length()) {
            user = userByMobile(digits(query));
        }
        return user == null ? json(200, error("not-found")) : ok("data", profile(user));
    }

    /**
     * The rooms the user owns: those the XMPP server's MUC service lists to the user as owned
     * (made in the app or elsewhere), each with its category, and those given an icon here.
     */
    private Reply userRooms(String id) throws Exception {
        User user = find(id);
        if (user == null) {
            return json(200, error("not-found"));
        }
        Map<String, Map<String, Object>> data = new LinkedHashMap<>();
        if (xmpp != null && user.xmpp_password != null) {
            for (String[] owned : xmpp.ownedRooms(user.userid, user.xmpp_password, MUC_HOST)) {
                Room room = new Room();
                room.name = owned[0];
                room.node_id = owned[0];
                room.parent_id = owned[1];
                room.parent_name = owned[2];
                data.put(room.name, roomData(room));
            }
        }
        for (Room room : state.rooms.values()) {
            if (room.owner.equals(user.userid)) {
                data.putIfAbsent(room.name, roomData(room));
            }
        }
        return ok("data", new ArrayList<>(data.values()));
    }

    private Reply searchRooms(Map<String, String> q) {
        String query = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        int page = q.containsKey("page") ? Math.max(1, Integer.parseInt(q.get("page"))) : 1;
        List<Map<String, Object>> found = new ArrayList<>();
        for (Room room : state.rooms.values()) {
            if (room.name.toLowerCase(Locale.ROOT).contains(query)) {
                Map<String, Object> r = roomData(room);
                User owner = state.users.get(room.owner);
                r.put("owner", owner == null ? null : owner.unique_id);
                r.put("photo_id", room.icon);
                found.add(r);
            }
        }
        int pageSize = 20;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rooms", found.subList(Math.min(found.size(), (page - 1) * pageSize), Math.min(found.size(), page * pageSize)));
        data.put("total", String.valueOf(found.size()));
        data.put("pages", String.valueOf((found.size() + pageSize - 1) / pageSize));
        return ok("data", data);
    }

    private Map<String, Object> roomData(Room room) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("name", room.name);
        r.put("node_id", room.node_id);
        r.put("parent_id", room.parent_id);
        r.put("parent_name", room.parent_name);
        return r;
    }

    // --- settings and HeartLinks ------------------------------------------------------------

    private static final List<String> SETTINGS = Arrays.asList("email", "offline_route", "auto_invite",
            "chatlinx", "chatlinx_gender", "chatlinx_min_age", "chatlinx_max_age");

    private Reply settings(User me) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String key : SETTINGS) {
            data.put(key, me.settings.get(key));
        }
        if (data.get("email") == null) {
            data.put("email", me.email);
        }
        return ok("data", data);
    }

    private Reply putSettings(User me, Map<String, String> q) {
        for (String key : SETTINGS) {
            if (q.containsKey(key)) {
                me.settings.put(key, q.get(key));
            }
        }
        return ok(null, null);
    }

    /**
     * Users with chatlinx on, not yet answered by me, whose gender is in my chatlinx_gender and
     * whose age is within my chatlinx_min_age..chatlinx_max_age (each filter only once set).
     */
    private Reply candidates(User me) {
        String genders = me.settings.get("chatlinx_gender");
        Integer minAge = number(me.settings.get("chatlinx_min_age"));
        Integer maxAge = number(me.settings.get("chatlinx_max_age"));
        List<Map<String, Object>> data = new ArrayList<>();
        for (User u : state.users.values()) {
            if (u == me || !"1".equals(u.settings.get("chatlinx")) || me.choices.containsKey(u.userid)) {
                continue;
            }
            if (genders != null && (u.gender == null
                    || !Arrays.asList(genders.toLowerCase(Locale.ROOT).split(",")).contains(u.gender.toLowerCase(Locale.ROOT)))) {
                continue;
            }
            Integer age = age(u.dob);
            if ((minAge != null || maxAge != null) && (age == null
                    || (minAge != null && age < minAge) || (maxAge != null && age > maxAge))) {
                continue;
            }
            int photos = 0;
            for (Photo photo : state.photos.values()) {
                if (photo.owner.equals(u.userid) && !photo.transfer && !isRoomIcon(photo.fileid)) {
                    photos++;
                }
            }
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("photos", String.valueOf(photos));
            c.put("photo_id", u.photo_id);
            c.put("unique_id", u.unique_id);
            c.put("gender", u.gender);
            c.put("age", age == null ? null : String.valueOf(age));
            data.add(c);
        }
        return ok("data", data);
    }

    /** Records "yes"/"no" for the candidate; two "yes" make match "full". */
    private Reply choice(User me, Map<String, String> q) {
        User other = userByUniqueId(q.get("match_id"));
        String choice = q.get("choice");
        if (other == null || other == me || !("yes".equals(choice) || "no".equals(choice))) {
            return json(200, error("invalid-choice"));
        }
        me.choices.put(other.userid, choice);
        String match = "no".equals(choice) ? "none" : "yes".equals(other.choices.get(me.userid)) ? "full" : "half";
        if ("full".equals(match) && xmpp != null && me.xmpp_password != null && other.xmpp_password != null) {
            try {
                // A match makes the two buddies, so each finds the other in its roster.
                xmpp.befriend(me.userid, me.xmpp_password, other.userid, other.xmpp_password);
            } catch (Exception e) {
                log("XMPP rosters of " + me.userid + " and " + other.userid + " FAILED: " + e);
            }
        }
        return ok("match", match);
    }

    // --- address book, SMS, bots, e-mail ----------------------------------------------------

    /**
     * Body {country, contacts:[{display_name, contact_id, min}]}: numbers are matched against the
     * users' mobiles (equal, or one ending with the other's 7+ digits), the matches kept on the
     * uploader and put into its XMPP roster as buddies it asks for, and every received
     * contact_id is returned as uploaded.
     */
    private Reply addressBook(User me, byte[] body) {
        JsonObject upload = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        List<String> received = new ArrayList<>();
        JsonArray contacts = upload == null || !upload.has("contacts") ? new JsonArray() : upload.getAsJsonArray("contacts");
        for (JsonElement element : contacts) {
            JsonObject contact = element.getAsJsonObject();
            if (contact.has("contact_id")) {
                received.add(contact.get("contact_id").getAsString());
            }
            String min = contact.has("min") ? digits(contact.get("min").getAsString()) : "";
            for (User u : state.users.values()) {
                String mobile = u.mobile == null ? "" : u.mobile;
                boolean match = !min.isEmpty() && !mobile.isEmpty() && (min.equals(mobile)
                        || (Math.min(min.length(), mobile.length()) >= 7 && (min.endsWith(mobile) || mobile.endsWith(min))));
                if (u != me && match && me.contacts.add(u.userid)) {
                    log("address book of " + me.userid + ": +" + min + " is " + u.userid);
                    if (xmpp != null && me.xmpp_password != null) {
                        try {
                            xmpp.addBuddy(me.userid, me.xmpp_password, u.userid,
                                    contact.has("display_name") ? contact.get("display_name").getAsString() : null);
                        } catch (Exception e) {
                            log("XMPP buddy " + u.userid + " for " + me.userid + " FAILED: " + e);
                        }
                    }
                }
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "ok");
        reply.put("contacts", received);
        return json(200, reply);
    }

    private Reply sendSms(User me, Map<String, String> q) {
        String to = digits(q.get("mobile"));
        int left = me.sms_remaining.getOrDefault(to, SMS_ALLOWANCE);
        if (left <= 0) {
            Map<String, Object> reply = error("amd-tickets-consumed");
            reply.put("sms_remaining", "0");
            return json(200, reply);
        }
        me.sms_remaining.put(to, --left);
        send("SMS to +" + to + " from " + me.userid + ": " + q.get("message"));
        return ok("sms_remaining", String.valueOf(left));
    }

    private Reply botCommand(User me, String botUniqueId, String command, String room, String from) {
        for (Bot bot : state.bots) {
            if (bot.unique_id.equals(botUniqueId) || bot.userid.equals(botUniqueId)) {
                log("bot " + bot.unique_id + " got \"" + command + "\" in room " + room + " from " + from + " (" + me.userid + ")");
                botCommands.add(bot.unique_id + " " + command + " " + room + " " + from);
                return ok(null, null);
            }
        }
        return json(200, error("unknown-bot"));
    }

    /** Keeps email and password (unverified) and mails a PIN. */
    private Reply registerEmail(User me, Map<String, String> q, String password) {
        String email = q.get("email");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return json(200, error("invalid-email"));
        }
        User other = userByEmail(email);
        if (other != null && other != me) {
            return json(200, error("duplicate-email"));
        }
        if (!email.equalsIgnoreCase(me.email)) {
            me.email_verified = false;
        }
        me.email = email;
        me.password = password;
        if (!me.email_verified) {
            String pin = String.format("%04d", random.nextInt(10000));
            state.email_pins.put(me.userid, pin);
            send("MAIL to " + email + ": Your Linx e-mail verification PIN is: " + pin);
        }
        return emailState(me);
    }

    private Reply verifyEmailPin(User me, String pin) {
        String expected = state.email_pins.get(me.userid);
        if (expected == null || !expected.equals(pin)) {
            return json(200, error("invalid-pin"));
        }
        state.email_pins.remove(me.userid);
        me.email_verified = true;
        return emailState(me);
    }

    private Reply emailState(User me) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("email", me.email);
        data.put("verified", me.email_verified ? "1" : "0");
        return ok("data", data);
    }

    // --- helpers ----------------------------------------------------------------------------

    /** A user by userid, or by unique_id (a room nick); "name@domain" counts as name. */
    private User find(String id) {
        String name = id.contains("@") ? id.substring(0, id.indexOf('@')) : id;
        User user = state.users.get(name);
        return user != null ? user : userByUniqueId(name);
    }

    private User userByUniqueId(String uniqueId) {
        for (User u : state.users.values()) {
            if (u.unique_id != null && u.unique_id.equalsIgnoreCase(uniqueId)) {
                return u;
            }
        }
        return null;
    }

    private User userByMobile(String min) {
        for (User u : state.users.values()) {
            if (min.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        for (User u : state.users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** Room JID or name -> room name (the JID's local part). */
    private static String roomName(String room) {
        return room.contains("@") ? room.substring(0, room.indexOf('@')) : room;
    }

    private static Integer age(String dob) {
        try {
            String[] part = dob.split("-");
            LocalDate born = LocalDate.of(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2]));
            return Period.between(born, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Integer number(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** "Sends" an SMS or mail: writes it to the log and the outbox. */
    private void send(String text) {
        outbox.add(text);
        log(text);
    }

    private static void log(String text) {
        System.out.println("[linx-rest] " + text);
    }

    private byte[] readPhoto(String fileid) throws IOException {
        if (!state.photos.containsKey(fileid)) {
            return null;
        }
        return dataDir == null ? memoryPhotos.get(fileid)
                : Files.readAllBytes(new File(new File(dataDir, "photos"), fileid).toPath());
    }

    private static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I') return "image/gif";
        return "image/jpeg";
    }

    private void save() throws IOException {
        if (dataDir != null) {
            dataDir.mkdirs();
            File tmp = new File(dataDir, "state.json.tmp");
            Files.write(tmp.toPath(), gson.toJson(state).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dataDir, "state.json").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private Reply ok(String key, Object value) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "ok");
        if (key != null) {
            reply.put(key, value);
        }
        return json(200, reply);
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "error");
        reply.put("err_msg", message);
        return reply;
    }

    private Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** A form body's fields; passwords come only this way, never in a URL. */
    private static Map<String, String> form(byte[] body) throws UnsupportedEncodingException {
        return query(new String(body, StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** multipart/form-data: text fields go into fields, the part named "file" is returned. */
    private static byte[] parseMultipart(String contentType, byte[] body, Map<String, String> fields) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = attribute(headers, "name");
            if ("file".equals(name)) {
                file = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return file;
    }

    private static String attribute(String headers, String attribute) {
        String marker = " " + attribute + "=\"";
        int i = headers.indexOf(marker);
        if (i < 0) {
            marker = ";" + attribute + "=\"";
            i = headers.indexOf(marker);
        }
        return i < 0 ? null : headers.substring(i + marker.length(), headers.indexOf('"', i + marker.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
