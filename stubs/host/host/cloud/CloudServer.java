// Stands for the maker's cloud service, which can't be had: a small HTTP server on 127.0.0.1 that
// serves every endpoint NetworkController and VinciNetworkController call, keeps in memory what
// the clients send and answers from that state. Callers are known by the ID tokens of the
// Firebase Auth stand-in (com.google.firebase.auth.internal.TokenVerifier); pushes and e-mails
// that the service would send are recorded. What only the service's other users make (installer
// configurations and their content, homes and rooms, web-admin codes, a Link's state, the SMS
// gateway) is added through the plain Java methods under ADMIN.
package host.cloud;

import com.google.firebase.auth.internal.TokenVerifier;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * new CloudServer() binds port 8080 of 127.0.0.1 (or the cloud.port setting; a free one when
 * that is taken) and serves at once; point the app at
 * getBaseUrl() with NetworkController.setBaseUrl. Upgrades are bought in a shop that isn't here,
 * so none is paid; only a test may add one, through addPaidUpgrade in a subclass.
 */
public class CloudServer {

    /** Answer codes the client acts on. */
    static final int OK = 200, BAD_REQUEST = 400, UNAUTHORIZED = 401, FORBIDDEN = 403, NOT_FOUND = 404,
            CONFLICT = 409, UNAVAILABLE = 503;

    /** Admin userType of SecurityData. */
    static final int ADMIN = 1;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private BiConsumer<String, Map<String, String>> pushListener;
    private Links links;

    /** The Links' connection to the service. */
    public interface Links {
        /** The Link operates that channel of its device: 0 done, else the device's failure code; null when that Link is not connected here. */
        Integer operate(int linkSerial, int deviceSerial, int channel);
    }

    // Settings
    private String replyToPhoneNumber = "+390000000000";
    /** First byte of a revoked share token; the value of SecurityHelper.SHARE_DELETED_MARKER. */
    private byte shareDeletedMarker = 1;

    // State
    private long sequence = 1;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> installations = new LinkedHashMap<>();
    private final Map<String, Verification> verifications = new LinkedHashMap<>();
    private final Map<String, Map<Integer, JsonObject>> devices = new HashMap<>();
    private final Map<Integer, Boolean> linkOnline = new HashMap<>();
    private final List<Row> securityData = new ArrayList<>();
    private final Map<Long, JsonObject> shares = new TreeMap<>();
    private final Map<Long, LinkShare> linkShares = new TreeMap<>();
    private final Set<Long> deletedShares = new LinkedHashSet<>();
    private final Map<String, JsonObject> savedPins = new LinkedHashMap<>();
    private final Map<Long, JsonObject> upgrades = new TreeMap<>();
    private final List<JsonObject> accesses = new ArrayList<>();
    private final Map<Long, JsonObject> webAdminUserDevices = new TreeMap<>();
    private final Map<String, Integer> webAdminCodes = new LinkedHashMap<>();
    private final List<JsonObject> integrationSyncs = new ArrayList<>();
    private final Map<Long, JsonObject> configurations = new TreeMap<>();
    private final Map<Long, JsonObject> pages = new HashMap<>();
    private final Map<Long, JsonObject> notifications = new TreeMap<>();
    private final Map<Long, JsonObject> files = new TreeMap<>();
    private final Map<String, String> fileContents = new HashMap<>();
    private final Map<Long, JsonObject> homes = new TreeMap<>();
    private final Map<Long, JsonObject> rooms = new TreeMap<>();
    private final List<JsonObject> vinciShares = new ArrayList<>();
    private final List<JsonObject> supportRequests = new ArrayList<>();
    private final List<JsonObject> deletedUsers = new ArrayList<>();
    private final List<JsonObject> linkCommands = new ArrayList<>();
    private final List<JsonObject> pushes = new ArrayList<>();
    private final List<JsonObject> emails = new ArrayList<>();

    /** A user of the service with what only the service keeps about it. */
    static class User {
        final JsonObject json = new JsonObject();
        final Set<String> firebaseUids = new LinkedHashSet<>();
        Integer alexaPinCode, googlePinCode;

        String uid() {
            return string(json, "uid");
        }
    }

    /** A device's security data as one user stored it. */
    static class Row {
        final String userUid;
        final JsonObject json;

        Row(String userUid, JsonObject json) {
            this.userUid = userUid;
            this.json = json;
        }

        int serial() {
            return number(json, "deviceSerial");
        }
    }

    /** A Link share: the JSON the clients see, and what they never see. */
    static class LinkShare {
        final JsonObject json;
        String state, ltk;
        int userId;

        LinkShare(JsonObject json) {
            this.json = json;
        }
    }

    static class Verification {
        final JsonObject request;
        final String code;
        String userUid;
        boolean verified;

        Verification(JsonObject request, String code) {
            this.request = request;
            this.code = code;
        }
    }

    public CloudServer() throws IOException {
        HttpServer bound;
        try { // the port the app's settings name (its base URL, its web pages' URLs), while free
            bound = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.getInteger("cloud.port", 8080)), 0);
        } catch (java.net.BindException taken) {
            bound = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        }
        server = bound;
        server.createContext("/", this::handle);
        server.createContext("/pages/", this::page);
        server.createContext("/files/", this::file);
        server.start();
    }

    /** "http://127.0.0.1:port/", the form NetworkController.setBaseUrl takes. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * HTTP
     */

    /** One request as the handlers see it. */
    static class Call {
        String method;
        String[] path;
        Map<String, String> query = new HashMap<>();
        JsonElement body;
        JsonObject claims;
        User caller;

        JsonObject object() {
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        String segment(int i) {
            return path[i];
        }
    }

    /** What a handler answers: a code and a JSON body. */
    static class Answer extends RuntimeException {
        final int code;
        final JsonElement body;

        Answer(int code, JsonElement body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    static Answer answer(JsonElement body) {
        return new Answer(OK, body == null ? new JsonObject() : body);
    }

    static Answer fail(int code) {
        return new Answer(code, new JsonObject());
    }

    /** The maker's web pages (guides, manuals, terms, the shop), which can't be had: a plain page naming each. */
    private void page(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/pages/".length()).replaceAll("[^\\w/-]", "");
        // the TAC guide carries the links its screen (LinkWithTACActivity) acts on
        String links = name.equals("guides/tac") ? "<p><a href=\"inapp://linktac\">Link</a></p><p><a href=\"inapp://opengate\">Test opening</a>"
                + " <a href=\"inapp://opengatelong\">Long test opening</a></p>" : "";
        send(exchange, OK, "text/html", "<html><body><h1>" + name + "</h1>" + links + "</body></html>");
    }

    /** An installer's file (putFile), as its web space serves it to the phone's viewer. */
    private void file(HttpExchange exchange) throws IOException {
        String content;
        synchronized (this) {
            content = fileContents.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        }
        send(exchange, content == null ? NOT_FOUND : OK, "text/plain", content == null ? "" : content);
    }

    /**
     * A share's invitation link (ShareLinkCreator's) opened in a browser: while the share is
     * there, the browser is sent on to the app's own link (its manifest's), and the app opens.
     */
    private void invitation(HttpExchange exchange, String[] path) throws IOException {
        long id = Long.parseLong(path[2]);
        boolean there;
        synchronized (this) {
            there = (path[1].equals("shares") ? shares : linkShares).containsKey(id) && !deletedShares.contains(id);
        }
        if (there) exchange.getResponseHeaders().set("Location", "it.cybenex.app.and.open://open");
        send(exchange, there ? 302 : NOT_FOUND, "text/html", "<html><body><h1>" + (there ? "Share " + id : "Not found") + "</h1></body></html>");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getQuery() == null && exchange.getRequestURI().getPath().matches("/(shares|linkShares)/\\d+")) {
            invitation(exchange, exchange.getRequestURI().getPath().split("/"));
            return;
        }
        Answer answer;
        try {
            Call call = read(exchange);
            synchronized (this) {
                answer = route(call);
            }
        } catch (Answer a) {
            answer = a;
        } catch (RuntimeException e) {
            answer = fail(BAD_REQUEST);
        }
        send(exchange, answer.code, "application/json", answer.body.toString());
    }

    private Call read(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        call.path = path.isEmpty() ? new String[0] : path.split("/");
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    call.query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            String text = bytes.toString("UTF-8").trim();
            call.body = text.isEmpty() ? null : JsonParser.parseString(text);
        }
        if (!call.query.containsKey("key")) throw fail(BAD_REQUEST);
        boolean open = call.path.length > 0 && call.path[0].equals("openApp");
        if (!open) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")) throw fail(UNAUTHORIZED);
            call.claims = TokenVerifier.claims(authorization.substring("Bearer ".length()));
            if (call.claims == null) throw fail(UNAUTHORIZED);
            call.caller = userByFirebaseUid(string(call.claims, "sub"));
        }
        return call;
    }

    private boolean is(Call call, String method, String... pattern) {
        if (!call.method.equals(method) || call.path.length != pattern.length) return false;
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(call.path[i])) return false;
        }
        return true;
    }

    private Answer route(Call c) {
        // Users
        if (is(c, "GET", "me")) return answer(userJson(caller(c), true));
        if (is(c, "POST", "users")) return createUpdateUser(c);
        if (is(c, "POST", "users", "firebase", "*")) return createUpdateUserFromFirebase(c);
        if (is(c, "PUT", "me", "googleAccount")) return updateAccount(c, "googleAccountUid", "googleAccountEmail");
        if (is(c, "PUT", "me", "appleAccount")) return updateAccount(c, "appleAccountUid", "appleAccountEmail");
        if (is(c, "POST", "userInstallations")) return createUpdateInstallation(c);
        if (is(c, "POST", "phoneVerifications")) return verifyPhoneNumber(c);
        if (is(c, "GET", "phoneVerifications", "*")) return checkPhoneNumber(c);
        // Devices
        if (is(c, "GET", "mySolos")) return myDevices(c, "solos");
        if (is(c, "GET", "myDorys")) return myDevices(c, "dorys");
        if (is(c, "GET", "myLinks")) return myDevices(c, "links");
        if (is(c, "POST", "solos") || is(c, "POST", "dorys") || is(c, "POST", "links")) return createUpdateDevice(c);
        if (is(c, "POST", "securityData")) return createUpdateSecurityData(c);
        if (is(c, "DELETE", "securityData", "*")) return deleteSecurityData(c);
        if (is(c, "POST", "devices", "*", "deletedUsers")) return userDeleted(c);
        if (is(c, "DELETE", "links", "*", "pairedUsers", "*")) return removeLinkPairedUser(c);
        if (is(c, "POST", "links", "*", "open")) return openLink(c);
        // Shares
        if (is(c, "GET", "myShares")) return myShares(c);
        if (is(c, "GET", "devices", "*", "shares")) return sharesBySerial(c);
        if (is(c, "POST", "shares")) return createShare(c);
        if (is(c, "POST", "shares", "*", "used")) return shareUsed(c);
        if (is(c, "POST", "shares", "*", "rejected")) return shareRejected(c);
        if (is(c, "DELETE", "shares", "*")) return deleteShare(c);
        if (is(c, "POST", "shares", "*", "deleted")) return shareDeleted(c);
        if (is(c, "GET", "myLinkShares")) return myLinkShares(c);
        if (is(c, "POST", "linkShares")) return createLinkShare(c);
        if (is(c, "POST", "links", "*", "linkShares", "*", "rejected")) return linkShareRejected(c);
        // PIN, upgrades, accesses, web admin
        if (is(c, "PUT", "savedPins", "*")) return savePin(c);
        if (is(c, "POST", "savedPins", "*", "recover")) return recoverPin(c);
        if (is(c, "GET", "devices", "*", "upgrades")) return upgrades(c);
        if (is(c, "POST", "upgrades", "*", "use")) return useUpgrade(c);
        if (is(c, "GET", "devices", "*", "accesses")) return accesses(c);
        if (is(c, "POST", "accesses")) return addAccesses(c);
        if (is(c, "POST", "webAdminUserDevices")) return createUpdateWebAdminUserDevice(c);
        if (is(c, "POST", "devices", "*", "webAdmin")) return connectWebAdmin(c);
        // Integrations
        if (is(c, "PUT", "me", "alexaPinCode") || is(c, "PUT", "me", "googlePinCode")) return pinCode(c, number(c.object(), "pinCode"));
        if (is(c, "DELETE", "me", "alexaPinCode") || is(c, "DELETE", "me", "googlePinCode")) return pinCode(c, null);
        if (is(c, "POST", "alexa", "updateDevices") || is(c, "POST", "google", "updateDevices")) return updateDevices(c);
        // Open app, homes, support, Vinci
        if (is(c, "GET", "openApp", "configurations", "*")) return answer(found(configurations.get(id(c, 2))));
        if (is(c, "GET", "openApp", "configurations", "*", "page")) return answer(found(pages.get(id(c, 2))));
        if (is(c, "GET", "openApp", "configurations", "*", "notifications")) return openNotifications(c);
        if (is(c, "GET", "openApp", "configurations", "*", "notifications", "*")) return openNotification(c);
        if (is(c, "GET", "openApp", "configurations", "*", "files")) return answer(items(select(files.values(), "configurationId", id(c, 2))));
        if (is(c, "GET", "homes")) return myHomes(c);
        if (is(c, "GET", "homes", "*", "rooms")) return rooms(c);
        if (is(c, "POST", "supportRequests")) return supportRequest(c);
        if (is(c, "GET", "vinci", "myShares")) return vinciShares(c);
        throw fail(NOT_FOUND);
    }

    /**
     * USERS
     */

    private User caller(Call c) {
        if (c.caller == null) throw fail(NOT_FOUND);
        return c.caller;
    }

    private User userByFirebaseUid(String firebaseUid) {
        for (User user : users.values()) {
            if (user.firebaseUids.contains(firebaseUid)) return user;
        }
        return null;
    }

    private User userByPhone(String phone) {
        String digits = digits(phone);
        if (digits.isEmpty()) return null;
        for (User user : users.values()) {
            if (digits.equals(digits(string(user.json, "phoneNumber")))) return user;
        }
        return null;
    }

    /** Finds the user by Firebase uid, then by phone, or makes one; the Firebase uid is linked to it. */
    private User userFor(String firebaseUid, String phone) {
        User user = userByFirebaseUid(firebaseUid);
        if (user == null) user = userByPhone(phone);
        if (user == null) {
            user = new User();
            user.json.addProperty("id", sequence++);
            user.json.addProperty("uid", UUID.randomUUID().toString());
            users.put(user.uid(), user);
        }
        user.firebaseUids.add(firebaseUid);
        user.json.addProperty("firebaseUid", firebaseUid);
        return user;
    }

    /** Copies the fields the body holds; the ones the service assigns stay. */
    private void merge(User user, JsonObject body) {
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            String name = field.getKey();
            if (name.equals("id") || name.equals("uid") || name.equals("firebaseUid") || name.equals("devicesSecurityData")) continue;
            if (!field.getValue().isJsonNull()) user.json.add(name, field.getValue());
        }
    }

    private JsonObject userJson(User user, boolean withSecurityData) {
        if (user == null) return null;
        JsonObject json = user.json.deepCopy();
        if (withSecurityData) {
            JsonArray rows = new JsonArray();
            for (Row row : securityData) {
                if (row.userUid.equals(user.uid())) rows.add(row.json.deepCopy());
            }
            json.add("devicesSecurityData", rows);
        }
        return json;
    }

    private Answer createUpdateUser(Call c) {
        JsonObject body = c.object();
        User user = c.caller;
        if (user == null) {
            user = userFor(string(c.claims, "sub"), firstNonNull(string(body, "phoneNumber"), string(c.claims, "phone_number")));
        } else if (body.has("uid") && !body.get("uid").isJsonNull() && !string(body, "uid").equals(user.uid())) {
            throw fail(FORBIDDEN);
        }
        merge(user, body);
        resolvePending(user);
        return answer(userJson(user, true));
    }

    private Answer createUpdateUserFromFirebase(Call c) {
        String firebaseUid = c.segment(2);
        if (!firebaseUid.equals(string(c.claims, "sub"))) throw fail(FORBIDDEN);
        JsonObject body = c.object();
        User user = userFor(firebaseUid, firstNonNull(string(body, "phoneNumber"), string(c.claims, "phone_number")));
        merge(user, body);
        resolvePending(user);
        return answer(userJson(user, true));
    }

    /** An unlink sends no fields, so what is absent is removed. */
    private Answer updateAccount(Call c, String uidField, String emailField) {
        User user = caller(c);
        JsonObject body = c.object();
        for (String field : new String[]{uidField, emailField}) {
            if (body.has(field) && !body.get(field).isJsonNull()) user.json.add(field, body.get(field));
            else user.json.remove(field);
        }
        return answer(userJson(user, true));
    }

    private Answer createUpdateInstallation(Call c) {
        JsonObject body = c.object();
        String deviceUid = string(body, "deviceUid");
        if (deviceUid == null) throw fail(BAD_REQUEST);
        JsonObject installation = installations.get(deviceUid);
        if (installation == null) {
            installation = new JsonObject();
            installation.addProperty("id", sequence++);
            installations.put(deviceUid, installation);
        }
        installation.addProperty("deviceUid", deviceUid);
        installation.addProperty("deviceType", string(body, "deviceType"));
        installation.addProperty("userUid", c.caller != null ? c.caller.uid() : string(body, "userUid"));
        return answer(null);
    }

    private Answer verifyPhoneNumber(Call c) {
        JsonObject body = c.object();
        String firebaseUid = string(body, "firebaseUserUid");
        if (!string(c.claims, "sub").equals(firebaseUid)) throw fail(FORBIDDEN);
        if (digits(string(body, "phoneNumber")).isEmpty()) throw fail(BAD_REQUEST);
        Verification verification = new Verification(body.deepCopy(), String.format("%06d", random.nextInt(1000000)));
        verifications.put(firebaseUid, verification);
        JsonObject reply = body.deepCopy();
        reply.addProperty("replyToPhoneNumber", replyToPhoneNumber);
        reply.addProperty("replyMessage", "VERIFY " + verification.code);
        return answer(reply);
    }

    private Answer checkPhoneNumber(Call c) {
        String firebaseUid = c.segment(1);
        Verification verification = verifications.get(firebaseUid);
        if (verification == null || !firebaseUid.equals(string(c.claims, "sub"))
                || !digits(c.query.get("phoneNumber")).equals(digits(string(verification.request, "phoneNumber")))) {
            throw fail(NOT_FOUND);
        }
        JsonObject result = new JsonObject();
        result.addProperty("verified", verification.verified);
        result.addProperty("userUid", verification.userUid);
        result.addProperty("firebaseUserUid", firebaseUid);
        return answer(result);
    }

    /**
     * DEVICES
     */

    private Map<Integer, JsonObject> devices(String kind) {
        return devices.computeIfAbsent(kind, k -> new TreeMap<>());
    }

    private Row row(String userUid, int serial) {
        for (Row row : securityData) {
            if (row.userUid.equals(userUid) && row.serial() == serial) return row;
        }
        return null;
    }

    private boolean isAdmin(User user, int serial) {
        Row row = user == null ? null : row(user.uid(), serial);
        return row != null && number(row.json, "userType") == ADMIN;
    }

    private Answer myDevices(Call c, String kind) {
        User user = caller(c);
        JsonArray items = new JsonArray();
        for (Row row : securityData) {
            JsonObject device = row.userUid.equals(user.uid()) ? devices(kind).get(row.serial()) : null;
            if (device == null) continue;
            JsonObject item = device.deepCopy();
            item.add("securityData", row.json.deepCopy());
            if (kind.equals("links")) item.addProperty("online", linkOnline.getOrDefault(row.serial(), true));
            items.add(item);
        }
        return answer(items(items));
    }

    private Answer createUpdateDevice(Call c) {
        caller(c);
        JsonObject device = c.object().deepCopy();
        if (!device.has("serial")) throw fail(BAD_REQUEST);
        device.remove("securityData");
        devices(c.segment(0)).put(number(device, "serial"), device);
        if (c.segment(0).equals("links")) linkOnline.putIfAbsent(number(device, "serial"), true);
        return answer(null);
    }

    private Answer createUpdateSecurityData(Call c) {
        User user = caller(c);
        JsonObject body = c.object();
        if (!body.has("deviceSerial")) throw fail(BAD_REQUEST);
        Row old = row(user.uid(), number(body, "deviceSerial"));
        if (old != null) securityData.remove(old);
        securityData.add(new Row(user.uid(), body.deepCopy()));
        return answer(null);
    }

    private Answer deleteSecurityData(Call c) {
        User user = caller(c);
        securityData.remove(row(user.uid(), id(c, 1).intValue()));
        return answer(null);
    }

    /** An admin tells that a user (named by the phone) is no longer on the device. */
    private Answer userDeleted(Call c) {
        int serial = id(c, 1).intValue();
        if (!isAdmin(caller(c), serial)) throw fail(FORBIDDEN);
        String name = digits(string(c.object(), "userName"));
        securityData.removeIf(row -> row.serial() == serial && !name.isEmpty()
                && name.equals(digits(string(users.get(row.userUid).json, "phoneNumber"))));
        JsonObject record = new JsonObject();
        record.addProperty("deviceSerial", serial);
        record.addProperty("userName", string(c.object(), "userName"));
        record.addProperty("by", c.caller.uid());
        record.addProperty("at", now());
        deletedUsers.add(record);
        return answer(null);
    }

    private Answer removeLinkPairedUser(Call c) {
        int linkSerial = id(c, 1).intValue();
        int userId = id(c, 3).intValue();
        if (row(caller(c).uid(), linkSerial) == null) throw fail(FORBIDDEN);
        securityData.removeIf(row -> row.serial() == linkSerial && number(row.json, "userID") == userId);
        webAdminUserDevices.values().removeIf(d -> number(d, "deviceSerial") == linkSerial && number(d, "userID") == userId);
        return answer(null);
    }

    /**
     * The caller opens a device through a Link: as one of the Link's users, or through a Link
     * share within its dates. The service hands the command to the Link if it is online.
     */
    private Answer openLink(Call c) {
        User user = caller(c);
        int linkSerial = id(c, 1).intValue();
        JsonObject body = c.object();
        int deviceSerial = number(body, "deviceSerial");
        int action = number(body, "actionNumber");
        LinkShare share = null;
        for (LinkShare candidate : linkShares.values()) {
            JsonObject json = candidate.json;
            if (number(json, "linkSerial") == linkSerial && number(json, "deviceSerial") == deviceSerial
                    && isDestination(user, json) && !"Rejected".equals(candidate.state)
                    && !deletedShares.contains(id(json)) && within(json, 1) != Boolean.FALSE) {
                share = candidate;
            }
        }
        boolean allowed = share != null || row(user.uid(), linkSerial) != null;
        String actionName = actionName(share, deviceSerial, action);
        if (!allowed) {
            logAccess(user, deviceSerial, linkSerial, "Denied", actionName);
            throw fail(FORBIDDEN);
        }
        JsonObject link = devices("links").get(linkSerial);
        if (link == null || !linkOnline.getOrDefault(linkSerial, true)) throw fail(UNAVAILABLE);
        JsonObject command = body.deepCopy();
        command.addProperty("linkSerial", linkSerial);
        command.addProperty("userUid", user.uid());
        command.addProperty("at", now());
        linkCommands.add(command);
        Integer done = links == null ? null : links.operate(linkSerial, deviceSerial, action);
        if (done != null && done != 0) throw fail(CONFLICT); // the Link's device refused or failed
        logAccess(user, deviceSerial, linkSerial, "OpenGranted", actionName);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("linkSerial", String.valueOf(linkSerial));
        data.put("deviceSerial", String.valueOf(deviceSerial));
        data.put("action", String.valueOf(action));
        data.put("result", "success");
        data.put("actionName", actionName);
        data.put("userName", firstNonNull(string(user.json, "username"), string(user.json, "phoneNumber")));
        push("U_" + user.uid(), "linkOpenClose", data);
        return answer(null);
    }

    private String actionName(LinkShare share, int deviceSerial, int action) {
        List<JsonElement> actions = new ArrayList<>();
        if (share != null && share.json.has("actions")) share.json.getAsJsonArray("actions").forEach(actions::add);
        for (String kind : new String[]{"solos", "dorys"}) {
            JsonObject device = devices(kind).get(deviceSerial);
            if (device != null && device.has("actions")) device.getAsJsonArray("actions").forEach(actions::add);
        }
        for (JsonElement element : actions) {
            if (element.isJsonObject() && number(element.getAsJsonObject(), "number") == action) {
                return string(element.getAsJsonObject(), "name");
            }
        }
        return null;
    }

    private void logAccess(User user, int deviceSerial, int linkSerial, String state, String accessName) {
        JsonObject access = new JsonObject();
        access.addProperty("id", sequence++);
        access.addProperty("date", now());
        access.addProperty("userUid", user.uid());
        access.addProperty("deviceSerial", deviceSerial);
        access.addProperty("linkSerial", linkSerial);
        access.addProperty("state", state);
        access.addProperty("accessName", accessName);
        accesses.add(access);
    }

    /**
     * SHARES (shares and Link shares have one id space)
     */

    /** Destination by uid, or by phone while no user had that phone. */
    private boolean isDestination(User user, JsonObject share) {
        String destinationUid = string(share, "destinationUid");
        if (destinationUid != null) return destinationUid.equals(user.uid());
        String phone = digits(string(share, "destinationPhoneNumber"));
        return !phone.isEmpty() && phone.equals(digits(string(user.json, "phoneNumber")));
    }

    /** Shares and Link shares waiting for a user with that phone now go to it. */
    private void resolvePending(User user) {
        List<JsonObject> pending = new ArrayList<>(shares.values());
        for (LinkShare share : linkShares.values()) pending.add(share.json);
        for (JsonObject share : pending) {
            if (string(share, "destinationUid") != null || !isDestination(user, share)) continue;
            share.addProperty("destinationUid", user.uid());
            if ("WaitingUser".equals(string(share, "state"))) share.addProperty("state", "New");
            LinkShare linkShare = linkShares.get(id(share));
            if (linkShare != null && "WaitingUser".equals(linkShare.state)) linkShare.state = "New";
            pushShare(user.uid(), "shareCreated", share, linkShare != null);
        }
    }

    private JsonObject expand(JsonObject share) {
        JsonObject json = share.deepCopy();
        User creator = users.get(string(share, "creatorUid"));
        User destination = string(share, "destinationUid") == null ? null : users.get(string(share, "destinationUid"));
        if (creator != null) json.add("creatorUser", userJson(creator, false));
        if (destination != null) json.add("destinationUser", userJson(destination, false));
        return json;
    }

    private Answer myShares(Call c) {
        User user = caller(c);
        JsonArray items = new JsonArray();
        for (JsonObject share : shares.values()) {
            if (!deletedShares.contains(id(share)) && isDestination(user, share)) items.add(expand(share));
        }
        return answer(items(items));
    }

    private Answer sharesBySerial(Call c) {
        User user = caller(c);
        int serial = id(c, 1).intValue();
        JsonArray items = new JsonArray();
        for (JsonObject share : shares.values()) {
            if (number(share, "deviceSerial") == serial && !deletedShares.contains(id(share))
                    && (user.uid().equals(string(share, "creatorUid")) || isAdmin(user, serial))) {
                items.add(expand(share));
            }
        }
        return answer(items(items));
    }

    /** Sets the creator, a new id and the destination when a user has that phone. */
    private JsonObject newShare(User creator, JsonObject body) {
        JsonObject share = body.deepCopy();
        share.addProperty("id", sequence++);
        share.addProperty("creatorUid", creator.uid());
        for (String field : new String[]{"creatorUser", "destinationUser", "usedDate", "contact"}) share.remove(field);
        User destination = userByPhone(string(share, "destinationPhoneNumber"));
        if (destination == null && string(share, "destinationUid") != null) destination = users.get(string(share, "destinationUid"));
        if (destination != null) share.addProperty("destinationUid", destination.uid());
        else share.remove("destinationUid");
        share.addProperty("state", destination != null ? "New" : "WaitingUser");
        return share;
    }

    /**
     * The app keeps one share of a device per number; one sent again for them (an edit) replaces
     * the earlier one, which is no longer listed.
     */
    private Answer createShare(Call c) {
        JsonObject share = newShare(caller(c), c.object());
        for (JsonObject old : shares.values()) {
            if (number(old, "deviceSerial") == number(share, "deviceSerial")
                    && digits(string(old, "destinationPhoneNumber")).equals(digits(string(share, "destinationPhoneNumber")))) {
                deletedShares.add(id(old));
            }
        }
        shares.put(id(share), share);
        if (string(share, "destinationUid") != null) pushShare(string(share, "destinationUid"), "shareCreated", share, false);
        return answer(null);
    }

    private JsonObject share(Call c) {
        return found(shares.get(id(c, 1)));
    }

    private Answer shareUsed(Call c) {
        User user = caller(c);
        JsonObject share = share(c);
        if (!isDestination(user, share)) throw fail(FORBIDDEN);
        if (!"Used".equals(string(share, "state"))) {
            share.addProperty("state", "Used");
            share.addProperty("usedDate", now());
            share.addProperty("destinationUid", user.uid());
            pushShare(string(share, "creatorUid"), "shareUsed", share, false);
        }
        return answer(null);
    }

    private Answer shareRejected(Call c) {
        JsonObject share = share(c);
        if (!isDestination(caller(c), share)) throw fail(FORBIDDEN);
        share.addProperty("state", "Rejected");
        return answer(null);
    }

    /**
     * The creator (or an admin of the device) revokes a share: its token is marked deleted so
     * that the destination removes it from its device. A Link share simply ends.
     */
    private Answer deleteShare(Call c) {
        User user = caller(c);
        long id = id(c, 1);
        JsonObject share = shares.get(id);
        LinkShare linkShare = linkShares.get(id);
        if (share == null && linkShare == null || deletedShares.contains(id)) throw fail(NOT_FOUND);
        if (share != null) {
            if (!user.uid().equals(string(share, "creatorUid")) && !isAdmin(user, number(share, "deviceSerial"))) throw fail(FORBIDDEN);
            share.addProperty("state", "ToDelete");
            String raw = string(share, "shareTokenRaw");
            if (raw != null) {
                byte[] token = Base64.getDecoder().decode(raw);
                if (token.length > 0) token[0] = shareDeletedMarker;
                share.addProperty("shareTokenRaw", Base64.getEncoder().encodeToString(token));
            }
            if (string(share, "destinationUid") != null) pushShare(string(share, "destinationUid"), "shareToDelete", share, false);
            pushShare(null, "shareToDelete", share, false);
        } else {
            if (!user.uid().equals(string(linkShare.json, "creatorUid")) && !isAdmin(user, number(linkShare.json, "linkSerial"))) throw fail(FORBIDDEN);
            deletedShares.add(id);
            if (string(linkShare.json, "destinationUid") != null) pushShare(string(linkShare.json, "destinationUid"), "shareDeleted", linkShare.json, true);
        }
        return answer(null);
    }

    /** The device took the deletion: the share is gone. */
    private Answer shareDeleted(Call c) {
        User user = caller(c);
        JsonObject share = share(c);
        if (!isDestination(user, share) && !user.uid().equals(string(share, "creatorUid"))) throw fail(FORBIDDEN);
        deletedShares.add(id(share));
        for (String uid : new String[]{string(share, "destinationUid"), string(share, "creatorUid")}) {
            if (uid != null) pushShare(uid, "shareDeleted", share, false);
        }
        return answer(null);
    }

    private Answer myLinkShares(Call c) {
        User user = caller(c);
        JsonArray items = new JsonArray();
        for (LinkShare share : linkShares.values()) {
            if (isDestination(user, share.json) && !"Rejected".equals(share.state)
                    && !deletedShares.contains(id(share.json)) && !expired(share.json)) {
                items.add(expand(share.json));
            }
        }
        return answer(items(items));
    }

    private Answer createLinkShare(Call c) {
        JsonObject build = c.object();
        if (!build.has("shareDeviceLink") || !build.get("shareDeviceLink").isJsonObject()) throw fail(BAD_REQUEST);
        LinkShare share = new LinkShare(newShare(caller(c), build.getAsJsonObject("shareDeviceLink")));
        share.state = string(share.json, "state");
        share.json.remove("state");
        share.ltk = string(build, "ltk");
        share.userId = number(build, "userId");
        linkShares.put(id(share.json), share);
        if (string(share.json, "destinationUid") != null) pushShare(string(share.json, "destinationUid"), "shareCreated", share.json, true);
        return answer(null);
    }

    private Answer linkShareRejected(Call c) {
        LinkShare share = linkShares.get(id(c, 3));
        if (share == null || number(share.json, "linkSerial") != id(c, 1).intValue()) throw fail(NOT_FOUND);
        if (!isDestination(caller(c), share.json)) throw fail(FORBIDDEN);
        share.state = "Rejected";
        return answer(null);
    }

    private void pushShare(String userUid, String type, JsonObject share, boolean link) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("shareId", String.valueOf(id(share)));
        data.put("deviceSerial", String.valueOf(number(share, "deviceSerial")));
        if (link) data.put("shareDeviceLinkId", String.valueOf(id(share)));
        push(userUid != null ? "U_" + userUid : "D_" + number(share, "deviceSerial"), type, data);
    }

    /**
     * PIN, UPGRADES, ACCESSES, WEB ADMIN, INTEGRATIONS
     */

    private Answer savePin(Call c) {
        User user = caller(c);
        int serial = id(c, 1).intValue();
        JsonObject pin = new JsonObject();
        pin.addProperty("userUid", user.uid());
        pin.addProperty("deviceSerial", serial);
        pin.addProperty("devicePin", number(c.object(), "devicePin"));
        savedPins.put(user.uid() + "/" + serial, pin);
        return answer(null);
    }

    /** The PIN goes to the user's e-mail, never back to the app. */
    private Answer recoverPin(Call c) {
        User user = caller(c);
        JsonObject pin = found(savedPins.get(user.uid() + "/" + id(c, 1).intValue()));
        String email = string(user.json, "email");
        if (email == null) throw fail(CONFLICT);
        JsonObject mail = new JsonObject();
        mail.addProperty("to", email);
        mail.addProperty("subject", "PIN of device " + number(pin, "deviceSerial"));
        mail.addProperty("body", "The PIN you saved for device " + number(pin, "deviceSerial") + " is " + number(pin, "devicePin") + ".");
        emails.add(mail);
        return answer(null);
    }

    private Answer upgrades(Call c) {
        caller(c);
        return answer(items(select(upgrades.values(), "deviceSerial", id(c, 1))));
    }

    private Answer useUpgrade(Call c) {
        User user = caller(c);
        JsonObject upgrade = found(upgrades.get(id(c, 1)));
        if ("Used".equals(string(upgrade, "state")) && !user.uid().equals(string(upgrade, "userUid"))) throw fail(CONFLICT);
        upgrade.addProperty("state", "Used");
        upgrade.addProperty("date", now());
        upgrade.addProperty("updateAt", now());
        upgrade.addProperty("userUid", user.uid());
        upgrade.add("user", userJson(user, false));
        return answer(upgrade);
    }

    /** The accesses of a device (or through a Link) in [from, to), for one of its users. */
    private Answer accesses(Call c) {
        User user = caller(c);
        int serial = id(c, 1).intValue();
        if (row(user.uid(), serial) == null) throw fail(FORBIDDEN);
        Instant from = instant(c.query.get("from")), to = instant(c.query.get("to"));
        JsonArray items = new JsonArray();
        for (JsonObject access : accesses) {
            Instant date = instant(string(access, "date"));
            if (number(access, "deviceSerial") != serial && number(access, "linkSerial") != serial) continue;
            if (date != null && (from != null && date.isBefore(from) || to != null && !date.isBefore(to))) continue;
            JsonObject item = access.deepCopy();
            User owner = users.get(string(access, "userUid"));
            item.add("user", owner != null ? userJson(owner, false) : new JsonObject());
            items.add(item);
        }
        return answer(items(items));
    }

    private Answer addAccesses(Call c) {
        User user = caller(c);
        if (c.body == null || !c.body.isJsonArray()) throw fail(BAD_REQUEST);
        for (JsonElement element : c.body.getAsJsonArray()) {
            JsonObject access = element.getAsJsonObject().deepCopy();
            access.addProperty("id", sequence++);
            if (string(access, "userUid") == null) access.addProperty("userUid", user.uid());
            accesses.add(access);
        }
        return answer(null);
    }

    private Answer createUpdateWebAdminUserDevice(Call c) {
        User user = caller(c);
        JsonObject device = c.object().deepCopy();
        Long id = null;
        for (JsonObject old : webAdminUserDevices.values()) {
            if (user.uid().equals(string(old, "userUid")) && number(old, "deviceSerial") == number(device, "deviceSerial")) id = id(old);
        }
        if (id == null) id = sequence++;
        device.addProperty("id", id);
        device.addProperty("userUid", user.uid());
        webAdminUserDevices.put(id, device);
        return answer(null);
    }

    /** A web-admin code made on the web binds the device to the service once. */
    private Answer connectWebAdmin(Call c) {
        caller(c);
        String code = string(c.object(), "code");
        if (code == null || !webAdminCodes.containsKey(code) || webAdminCodes.get(code) != null) throw fail(NOT_FOUND);
        webAdminCodes.put(code, id(c, 1).intValue());
        return answer(null);
    }

    private Answer pinCode(Call c, Integer pin) {
        User user = caller(c);
        if (c.segment(1).equals("alexaPinCode")) user.alexaPinCode = pin;
        else user.googlePinCode = pin;
        return answer(null);
    }

    /** Hands the assistant the devices of the user. */
    private Answer updateDevices(Call c) {
        User user = caller(c);
        JsonArray serials = new JsonArray();
        for (Row row : securityData) {
            if (row.userUid.equals(user.uid())) serials.add(row.serial());
        }
        JsonObject sync = new JsonObject();
        sync.addProperty("service", c.segment(0));
        sync.addProperty("userUid", user.uid());
        sync.addProperty("at", now());
        sync.add("serials", serials);
        integrationSyncs.add(sync);
        return answer(null);
    }

    /**
     * OPEN APP, HOMES, SUPPORT, VINCI
     */

    private Answer openNotifications(Call c) {
        List<JsonObject> list = select(notifications.values(), "configurationId", id(c, 2));
        Collections.reverse(list);
        return answer(items(list));
    }

    private Answer openNotification(Call c) {
        JsonObject message = found(notifications.get(id(c, 4)));
        if (!id(c, 2).equals(id(message, "configurationId"))) throw fail(NOT_FOUND);
        return answer(message);
    }

    private Answer myHomes(Call c) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject home : homes.values()) {
            if (owns(caller(c), home)) list.add(home);
        }
        return answer(items(list));
    }

    private Answer rooms(Call c) {
        JsonObject home = found(homes.get(id(c, 1)));
        if (!owns(caller(c), home)) throw fail(NOT_FOUND);
        return answer(items(select(rooms.values(), "homeId", id(home))));
    }

    /** The owner by uid, or by phone (a home made for a phone number). */
    private boolean owns(User user, JsonObject home) {
        String phone = digits(string(home, "ownerPhoneNumber"));
        return user.uid().equals(string(home, "ownerUid")) || !phone.isEmpty() && phone.equals(digits(string(user.json, "phoneNumber")));
    }

    private Answer supportRequest(Call c) {
        JsonObject request = c.object().deepCopy();
        request.addProperty("userUid", caller(c).uid());
        request.addProperty("receivedAt", now());
        supportRequests.add(request);
        return answer(null);
    }

    private Answer vinciShares(Call c) {
        User user = caller(c);
        JsonArray items = new JsonArray();
        for (JsonObject share : vinciShares) {
            if (isDestination(user, share)) items.add(expand(share));
        }
        return answer(items(items));
    }

    /**
     * ADMIN: what the service's other users, gateways and devices do
     */

    /** An installer's configuration; returns its id. */
    public synchronized long addOpenAppConfiguration(JsonObject configuration) {
        JsonObject json = configuration.deepCopy();
        if (!json.has("id")) json.addProperty("id", sequence++);
        if (!json.has("appContext")) json.addProperty("appContext", "Open");
        json.addProperty("createdAt", now());
        json.addProperty("updateAt", now());
        configurations.put(id(json), json);
        return id(json);
    }

    public synchronized void setOpenAppPage(long configId, String title, String content) {
        JsonObject page = new JsonObject();
        page.addProperty("id", sequence++);
        page.addProperty("configurationId", configId);
        page.addProperty("title", title);
        page.addProperty("content", content);
        pages.put(configId, page);
    }

    /** An installer's message, pushed to the configuration's phones; returns its id. */
    public synchronized long addOpenAppMessage(long configId, String title, String message, String content) {
        JsonObject json = new JsonObject();
        long id = sequence++;
        json.addProperty("id", id);
        json.addProperty("configurationId", configId);
        json.addProperty("title", title);
        json.addProperty("message", message);
        json.addProperty("content", content);
        json.addProperty("createdAt", now());
        notifications.put(id, json);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("title", title);
        data.put("message", message);
        data.put("contentId", String.valueOf(id));
        push("Open_Mobile_" + configId + "_all", "openMessage", data);
        return id;
    }

    /** A plain-text file on the installer's web space; returns its URL, the fileUrl for addOpenAppFile. */
    public synchronized String putFile(String name, String content) {
        fileContents.put(name, content);
        return getBaseUrl() + "files/" + name;
    }

    public synchronized long addOpenAppFile(long configId, String title, String description, String fileUrl, String originalFileName) {
        JsonObject json = new JsonObject();
        long id = sequence++;
        json.addProperty("id", id);
        json.addProperty("configurationId", configId);
        json.addProperty("title", title);
        json.addProperty("description", description);
        json.addProperty("fileUrl", fileUrl);
        json.addProperty("originalFileName", originalFileName);
        files.put(id, json);
        return id;
    }

    /** A home made in the smart-home service for the user with that uid, or that phone (+…); returns its id. */
    public synchronized long addHome(String ownerUid, String name) {
        JsonObject json = new JsonObject();
        long id = sequence++;
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty(ownerUid.startsWith("+") ? "ownerPhoneNumber" : "ownerUid", ownerUid);
        homes.put(id, json);
        return id;
    }

    public synchronized long addRoom(long homeId, String name) {
        JsonObject json = new JsonObject();
        long id = sequence++;
        json.addProperty("id", id);
        json.addProperty("homeId", homeId);
        json.addProperty("name", name);
        rooms.put(id, json);
        return id;
    }

    /** A code shown by the web admin, to be typed in the app. */
    public synchronized void addWebAdminCode(String code) {
        webAdminCodes.putIfAbsent(code, null);
    }

    /** The serial a web-admin code was bound to, or null. */
    public synchronized Integer webAdminCodeSerial(String code) {
        return webAdminCodes.get(code);
    }

    /** A share of a Vinci device, made by its own system. */
    public synchronized void addVinciShare(JsonObject share) {
        JsonObject json = share.deepCopy();
        if (!json.has("id")) json.addProperty("id", sequence++);
        vinciShares.add(json);
    }

    /** A Link reports going on or off line; its users hear of it. */
    public synchronized void setLinkOnline(int serial, boolean online) {
        linkOnline.put(serial, online);
        JsonObject link = devices("links").get(serial);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("linkSerial", String.valueOf(serial));
        data.put("linkName", link != null ? string(link, "name") : null);
        push("D_" + serial, online ? "linkOnline" : "linkOffline", data);
    }

    /**
     * The SMS gateway got a text: a pending phone verification whose number sent its code is done,
     * and the number's user is made or joined to the Firebase account. Returns whether one was.
     */
    public synchronized boolean receiveSms(String from, String text) {
        for (Map.Entry<String, Verification> entry : verifications.entrySet()) {
            Verification verification = entry.getValue();
            JsonObject request = verification.request;
            if (verification.verified || !digits(from).equals(digits(string(request, "phoneNumber")))
                    || text == null || !text.contains(verification.code)) continue;
            User user = userFor(entry.getKey(), "+" + digits(string(request, "phoneNumber")));
            user.json.addProperty("phoneNumber", "+" + digits(string(request, "phoneNumber")));
            user.json.addProperty("prefix", "+" + digits(string(request, "prefix")));
            if (string(request, "email") != null) user.json.addProperty("email", string(request, "email"));
            verification.verified = true;
            verification.userUid = user.uid();
            resolvePending(user);
            return true;
        }
        return false;
    }

    /** The number the app is told to text for a phone verification. */
    public synchronized void setReplyToPhoneNumber(String number) {
        replyToPhoneNumber = number;
    }

    public synchronized void setShareDeletedMarker(byte marker) {
        shareDeletedMarker = marker;
    }

    public synchronized void setLinks(Links links) {
        this.links = links;
    }

    /** Called with (topic, data) for each push the service sends, on the server's thread. */
    public synchronized void setPushListener(BiConsumer<String, Map<String, String>> listener) {
        pushListener = listener;
    }

    /**
     * Upgrades are bought in a shop outside this service, so none is paid here. A test may stand
     * for a purchase through this hook, in a subclass; it returns the upgrade's id.
     */
    protected synchronized long addPaidUpgrade(int serial, String type, int numAdd, byte[] upgradeToken) {
        JsonObject upgrade = new JsonObject();
        long id = sequence++;
        upgrade.addProperty("id", id);
        upgrade.addProperty("type", type);
        upgrade.addProperty("state", "New");
        upgrade.addProperty("deviceSerial", serial);
        upgrade.addProperty("numAdd", numAdd);
        upgrade.addProperty("upgradeToken", Base64.getEncoder().encodeToString(upgradeToken));
        upgrade.addProperty("createdAt", now());
        upgrade.addProperty("updateAt", now());
        upgrades.put(id, upgrade);
        return id;
    }

    /** The user with that phone, as the service shows it with its security data, or null. */
    public synchronized JsonObject user(String phone) {
        return userJson(userByPhone(phone), true);
    }

    /** Everything the service keeps, as JSON (users with their internal fields). */
    public synchronized JsonObject state() {
        JsonObject state = new JsonObject();
        JsonArray userList = new JsonArray();
        for (User user : users.values()) {
            JsonObject json = userJson(user, true);
            JsonArray firebaseUids = new JsonArray();
            user.firebaseUids.forEach(firebaseUids::add);
            json.add("firebaseUids", firebaseUids);
            json.addProperty("alexaPinCode", user.alexaPinCode);
            json.addProperty("googlePinCode", user.googlePinCode);
            userList.add(json);
        }
        state.add("users", userList);
        state.add("userInstallations", array(installations.values()));
        JsonArray verificationList = new JsonArray();
        for (Map.Entry<String, Verification> entry : verifications.entrySet()) {
            JsonObject json = entry.getValue().request.deepCopy();
            json.addProperty("code", entry.getValue().code);
            json.addProperty("verified", entry.getValue().verified);
            json.addProperty("userUid", entry.getValue().userUid);
            verificationList.add(json);
        }
        state.add("phoneVerifications", verificationList);
        for (String kind : new String[]{"solos", "dorys", "links"}) state.add(kind, array(devices(kind).values()));
        JsonArray rows = new JsonArray();
        for (Row row : securityData) {
            JsonObject json = row.json.deepCopy();
            json.addProperty("userUid", row.userUid);
            rows.add(json);
        }
        state.add("securityData", rows);
        JsonArray shareList = new JsonArray();
        for (JsonObject share : shares.values()) {
            JsonObject json = share.deepCopy();
            json.addProperty("deleted", deletedShares.contains(id(share)));
            shareList.add(json);
        }
        state.add("shares", shareList);
        JsonArray linkShareList = new JsonArray();
        for (LinkShare share : linkShares.values()) {
            JsonObject json = share.json.deepCopy();
            json.addProperty("state", share.state);
            json.addProperty("ltk", share.ltk);
            json.addProperty("userId", share.userId);
            json.addProperty("deleted", deletedShares.contains(id(share.json)));
            linkShareList.add(json);
        }
        state.add("shareDeviceLinks", linkShareList);
        state.add("savedPins", array(savedPins.values()));
        state.add("upgrades", array(upgrades.values()));
        state.add("accesses", array(accesses));
        state.add("webAdminUserDevices", array(webAdminUserDevices.values()));
        JsonObject codes = new JsonObject();
        webAdminCodes.forEach(codes::addProperty);
        state.add("webAdminCodes", codes);
        state.add("integrationSyncs", array(integrationSyncs));
        state.add("supportRequests", array(supportRequests));
        state.add("deletedUsers", array(deletedUsers));
        state.add("linkCommands", array(linkCommands));
        state.add("pushes", array(pushes));
        state.add("emails", array(emails));
        return state;
    }

    /** The pushes sent so far, each {topic, data}. */
    public synchronized List<JsonObject> pushes() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject push : pushes) list.add(push.deepCopy());
        return list;
    }

    /** The e-mails sent so far, each {to, subject, body}. */
    public synchronized List<JsonObject> emails() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject mail : emails) list.add(mail.deepCopy());
        return list;
    }

    private void push(String topic, String type, Map<String, String> data) {
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("type", type);
        payload.putAll(data);
        payload.values().removeIf(value -> value == null);
        JsonObject record = new JsonObject();
        record.addProperty("topic", topic);
        JsonObject json = new JsonObject();
        payload.forEach(json::addProperty);
        record.add("data", json);
        pushes.add(record);
        if (pushListener != null) pushListener.accept(topic, payload);
    }

    /**
     * JSON HELPERS
     */

    static String string(JsonObject json, String name) {
        JsonElement value = json == null ? null : json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static int number(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    static Long id(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsLong();
    }

    static Long id(JsonObject json) {
        return id(json, "id");
    }

    /** The number in a path segment. */
    static Long id(Call c, int segment) {
        try {
            return Long.parseLong(c.segment(segment));
        } catch (NumberFormatException e) {
            throw fail(BAD_REQUEST);
        }
    }

    static <T> T found(T value) {
        if (value == null) throw fail(NOT_FOUND);
        return value;
    }

    static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    static JsonObject items(Iterable<? extends JsonElement> list) {
        JsonObject json = new JsonObject();
        json.add("items", array(list));
        return json;
    }

    static JsonArray array(Iterable<? extends JsonElement> list) {
        if (list instanceof JsonArray) return (JsonArray) list;
        JsonArray array = new JsonArray();
        for (JsonElement element : list) array.add(element == null ? JsonNull.INSTANCE : element.deepCopy());
        return array;
    }

    /** The objects whose field holds that number. */
    static List<JsonObject> select(Iterable<JsonObject> objects, String field, Long value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject object : objects) {
            if (value != null && value.equals(id(object, field))) list.add(object);
        }
        return list;
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    /** An ISO-8601 date-time (with or without offset, or a date) or epoch milliseconds; null if neither. */
    static Instant instant(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            if (text.matches("-?\\d+")) return Instant.ofEpochMilli(Long.parseLong(text));
            if (text.length() == 10) return LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC);
            try {
                return OffsetDateTime.parse(text).toInstant();
            } catch (RuntimeException e) {
                return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whether now lies from the start date to the expiration date plus some days (null: no dates). */
    static Boolean within(JsonObject share, int graceDays) {
        Instant now = Instant.now();
        Instant start = instant(string(share, "startDate"));
        Instant end = instant(string(share, "expirationDate"));
        if (start == null && end == null) return null;
        return (start == null || !now.isBefore(start)) && (end == null || now.isBefore(end.plus(graceDays, ChronoUnit.DAYS)));
    }

    static boolean expired(JsonObject share) {
        Instant end = instant(string(share, "expirationDate"));
        return end != null && !Instant.now().isBefore(end.plus(1, ChronoUnit.DAYS));
    }
}
