/*
 * Stand-in for the publisher's HTTP server (sign-in and billing) that the ATE SDK's APIs call; the
 * real one can't be reached here. It listens on 127.0.0.1 on a free port and answers the SDK's
 * form POSTs with the envelope the APIs read: {"r": result, "m": message}. A refusal is a 200 reply
 * whose "r" is null (or false / {"IsSuccess": false} where the API reads a flag) and whose "m"
 * says why. Accounts, tokens and transactions live in memory; the config's fixed parts, the
 * packages, the IAP check list, the starting wallet balance and seed accounts come from the data
 * file. The Sign field is not checked: its key is the app's secret.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class PublisherServer {

    private static class Account {
        String userId, userName, password, accountType, displayName, email, mobile, birthDay,
                address, gender, deviceId, facebookId, googleId;
        int syncQP;
        long balance;
    }

    private static class Transaction {
        String id, packageId, storeProductId;
        long amount;
        Account owner;
        Map<String, String> charge;
        JsonObject result;
    }

    private final JsonObject data;
    private final Map<String, Function<Map<String, String>, JsonObject>> routes = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Transaction> transactions = new HashMap<>();
    private final List<String> trackedIAP = new ArrayList<>();
    private int nextUserId = 100001;
    private int nextTransaction = 1;
    private HttpServer server;
    private ExecutorService executor;
    private String url;

    public PublisherServer() throws IOException {
        this("stubs/server/data.json");
    }

    public PublisherServer(String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("Accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account account = newAccount("ate", text(a, "UserName"), 0);
            account.password = text(a, "Password");
            account.email = text(a, "Email");
            account.mobile = text(a, "PrimaryMobile");
            account.displayName = text(a, "DisplayName");
        }

        routes.put("Configs/masterconfig", f -> reply(config(), ""));
        routes.put("user/login", this::login);
        routes.put("user/register", this::register);
        routes.put("user/quickdevice", this::quickDevice);
        routes.put("user/facebook", f -> providerLogin(f, "facebook", f.get("FacebookID")));
        routes.put("user/google", f -> providerLogin(f, "google", f.get("GoogleID")));
        routes.put("user/logout", this::logout);
        routes.put("user/bytoken", f -> {
            Account a = tokens.get(f.get("AccessToken"));
            return a == null ? fail(EXPIRED) : reply(user(a, f.get("AccessToken")), "");
        });
        routes.put("user/lostpassword", this::lostPassword);
        routes.put("user/sync", this::syncAccount);
        routes.put("user/sync/facebook", f -> syncProvider(f, "facebook", f.get("FacebookID")));
        routes.put("user/sync/google", f -> syncProvider(f, "google", f.get("GoogleID")));
        routes.put("iap/check", f -> reply(data.get("IAPChecks"), ""));
        routes.put("iap/packages", this::packages);
        routes.put("iap/createtrans", this::createTransaction);
        routes.put("iap/chargetogame", this::chargeToGame);
        routes.put("iap/wallet", this::payFromWallet);
        routes.put("iap/track", this::trackIAP);
    }

    /** Binds 127.0.0.1 on a free port and returns the base URL, which ends with "/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return url;
    }

    public String url() {
        return url;
    }

    /** The purchases recorded by the tracker link so far. */
    public synchronized List<String> trackedIAP() {
        return new ArrayList<>(trackedIAP);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static final String EXPIRED = "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại";
    private static final String SUPPORT = " Cần hỗ trợ xin liên hệ {PhoneSupport} hoặc {EmailSupport}.";

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
        String body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            Function<Map<String, String>, JsonObject> route = routes.get(path);
            if ("GET".equals(exchange.getRequestMethod()) && data.getAsJsonObject("Pages").has(path)) {
                JsonObject page = data.getAsJsonObject("Pages").getAsJsonObject(path);
                body = "<html><head><meta charset=\"utf-8\"><title>" + text(page, "Title") + "</title></head><body><h1>"
                        + text(page, "Title") + "</h1><p>" + text(page, "Body") + "</p></body></html>";
                type = "text/html; charset=utf-8";
            } else if ("POST".equals(exchange.getRequestMethod()) && route != null) {
                try {
                    body = route.apply(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
                } catch (RuntimeException e) {
                    status = 400;
                    body = fail("Yêu cầu không hợp lệ: " + e.getMessage()).toString();
                }
            } else {
                status = 404;
                body = fail("Không tìm thấy " + path).toString();
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Decodes a form body; a repeated name keeps its last value. */
    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static JsonObject reply(JsonElement result, String message) {
        JsonObject envelope = new JsonObject();
        envelope.add("r", result == null ? JsonNull.INSTANCE : result);
        envelope.addProperty("m", message);
        return envelope;
    }

    private static JsonObject fail(String message) {
        return reply(null, message);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private JsonObject config() {
        String domain = url.substring(0, url.length() - 1);
        JsonObject c = data.getAsJsonObject("Config").deepCopy();
        c.addProperty("DomainApi", domain);
        c.addProperty("User_Login", "user/login");
        c.addProperty("User_Register", "user/register");
        c.addProperty("User_RegisterDevice", "user/quickdevice");
        c.addProperty("User_FaceBookLogin", "user/facebook");
        c.addProperty("User_GoogleLogin", "user/google");
        c.addProperty("User_Logout", "user/logout");
        c.addProperty("User_GetByToken", "user/bytoken");
        c.addProperty("User_LostPassword", "user/lostpassword");
        c.addProperty("User_SynUser", "user/sync");
        c.addProperty("User_SynDevice_FromFacebook", "user/sync/facebook");
        c.addProperty("User_SynDevice_FromGoogle", "user/sync/google");
        c.addProperty("UrlIAPIAPCheck", "iap/check");
        c.addProperty("UrlIAPDefinePackage", "iap/packages");
        c.addProperty("UrlIAPCreateTrans", "iap/createtrans");
        c.addProperty("UrlIAPChargeToGame", "iap/chargetogame");
        c.addProperty("UrlIAPWapTopup", "iap/wallet");
        c.addProperty("URL_IAP_Track", "iap/track");
        c.addProperty("UrlPolicy", url + "policy");
        c.getAsJsonObject("ExtraValue").getAsJsonObject("FlagNews").addProperty("Link", url + "news");
        return c;
    }

    private Account newAccount(String accountType, String userName, int syncQP) {
        Account a = new Account();
        a.userId = String.valueOf(nextUserId++);
        a.accountType = accountType;
        a.userName = userName.isEmpty() ? "QP" + a.userId : userName;
        a.displayName = a.userName;
        a.syncQP = syncQP;
        a.balance = data.get("WalletBalance").getAsLong();
        accounts.add(a);
        return a;
    }

    private Account findByName(String userName) {
        for (Account a : accounts) if (a.userName.equalsIgnoreCase(userName)) return a;
        return null;
    }

    private Account findByProvider(String provider, String id) {
        for (Account a : accounts) if (id.equals("facebook".equals(provider) ? a.facebookId : a.googleId)) return a;
        return null;
    }

    /** The device's quick-play account that still needs syncing, if any. */
    private Account findDeviceAccount(String deviceId) {
        for (Account a : accounts) if (a.syncQP > 0 && deviceId.equals(a.deviceId)) return a;
        return null;
    }

    /** Ends the account's other sessions when asked and issues a fresh token. */
    private String newToken(Account a, boolean endOthers) {
        if (endOthers) tokens.values().removeIf(x -> x == a);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return token;
    }

    private JsonObject user(Account a, String token) {
        JsonObject u = new JsonObject();
        u.addProperty("UserID", a.userId);
        u.addProperty("UserName", a.userName);
        u.addProperty("AccessToken", token);
        u.addProperty("AccountType", a.accountType);
        u.addProperty("DisplayName", a.displayName);
        u.addProperty("Email", a.email);
        u.addProperty("PrimaryMobile", a.mobile);
        u.addProperty("BirthDay", a.birthDay);
        u.addProperty("Address", a.address);
        u.addProperty("Gender", a.gender);
        JsonObject sync = new JsonObject();
        sync.addProperty("SyncQP", a.syncQP);
        u.add("SyncAccount", sync);
        return u;
    }

    /** Copies the register and sync forms' profile fields onto the account. */
    private static void profile(Account a, Map<String, String> f) {
        a.password = f.get("Password");
        a.email = f.get("Email");
        a.mobile = f.get("Phone");
        if (!empty(f.get("FullName"))) a.displayName = f.get("FullName");
        a.birthDay = f.get("Birthday");
        a.address = f.get("Address");
        a.gender = f.get("Gender");
    }

    private JsonObject login(Map<String, String> f) {
        Account a = findByName(f.getOrDefault("UserName", ""));
        if (a == null || a.password == null || !a.password.equals(f.get("Password")))
            return fail("Sai tên đăng nhập hoặc mật khẩu");
        return reply(user(a, newToken(a, false)), "Đăng nhập thành công");
    }

    private JsonObject register(Map<String, String> f) {
        String userName = f.getOrDefault("UserName", "");
        if (userName.isEmpty() || empty(f.get("Password"))) return fail("Vui lòng nhập tên đăng nhập và mật khẩu");
        if (findByName(userName) != null) return fail("Tên đăng nhập " + userName + " đã tồn tại");
        Account a = newAccount("ate", userName, 0);
        profile(a, f);
        return reply(user(a, newToken(a, false)), "Đăng ký thành công");
    }

    private JsonObject quickDevice(Map<String, String> f) {
        String deviceId = f.getOrDefault("DeviceID", "");
        if (deviceId.isEmpty()) return fail("Không xác định được thiết bị");
        Account a = findDeviceAccount(deviceId);
        if (a == null) {
            a = newAccount("device", "", data.get("QuickPlaySyncQP").getAsInt());
            a.deviceId = deviceId;
        }
        return reply(user(a, newToken(a, false)), "Đăng nhập thành công");
    }

    private JsonObject providerLogin(Map<String, String> f, String provider, String id) {
        if (empty(id)) return fail("Không lấy được tài khoản " + provider);
        Account a = findByProvider(provider, id);
        if (a == null) {
            a = newAccount(provider, ("facebook".equals(provider) ? "fb_" : "gg_") + id, 0);
            if ("facebook".equals(provider)) a.facebookId = id; else a.googleId = id;
        }
        return reply(user(a, newToken(a, false)), "Đăng nhập thành công");
    }

    private JsonObject logout(Map<String, String> f) {
        if (tokens.remove(f.getOrDefault("AccessToken", "")) == null)
            return reply(new JsonPrimitive(false), "Phiên đăng nhập không tồn tại hoặc đã kết thúc");
        return reply(new JsonPrimitive(true), "Đăng xuất thành công");
    }

    private JsonObject lostPassword(Map<String, String> f) {
        String key = f.getOrDefault("Email", "");
        for (Account a : accounts) {
            if (!key.isEmpty() && (key.equalsIgnoreCase(a.email) || key.equalsIgnoreCase(a.userName) || key.equals(a.mobile))) {
                if (empty(a.email))
                    return reply(new JsonPrimitive(false), "Tài khoản chưa đăng ký email." + SUPPORT);
                return reply(new JsonPrimitive(true), "Hướng dẫn lấy lại mật khẩu đã được gửi tới email " + a.email + "." + SUPPORT);
            }
        }
        return reply(new JsonPrimitive(false), "Email " + key + " chưa được đăng ký." + SUPPORT);
    }

    private JsonObject syncAccount(Map<String, String> f) {
        Account a = tokens.get(f.getOrDefault("AccessToken", ""));
        if (a == null) return fail(EXPIRED);
        if (a.syncQP == 0) return fail("Tài khoản đã được đồng bộ");
        String userName = f.getOrDefault("UserName", "");
        if (userName.isEmpty() || empty(f.get("Password"))) return fail("Vui lòng nhập tên đăng nhập và mật khẩu");
        if (findByName(userName) != null) return fail("Tên đăng nhập " + userName + " đã tồn tại");
        a.userName = userName;
        a.displayName = userName;
        profile(a, f);
        a.accountType = "ate";
        a.syncQP = 0;
        return reply(user(a, newToken(a, true)), "Đồng bộ tài khoản thành công");
    }

    /** Google and Facebook sync send no token: the device's quick-play account is the one linked. */
    private JsonObject syncProvider(Map<String, String> f, String provider, String id) {
        Account a = findDeviceAccount(f.getOrDefault("DeviceID", ""));
        if (a == null) return fail("Không tìm thấy tài khoản chơi nhanh trên thiết bị này");
        if (empty(id)) return fail("Không lấy được tài khoản " + provider);
        if (findByProvider(provider, id) != null) return fail("Tài khoản " + provider + " này đã liên kết với tài khoản khác");
        if ("facebook".equals(provider)) a.facebookId = id; else a.googleId = id;
        a.accountType = provider;
        a.syncQP = 0;
        return reply(user(a, newToken(a, true)), "Đồng bộ tài khoản thành công");
    }

    private JsonObject packages(Map<String, String> f) {
        if (!tokens.containsKey(f.getOrDefault("AccessToken", ""))) return fail(EXPIRED);
        JsonArray list = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("Packages"))
            if (empty(f.get("ClientOS")) || f.get("ClientOS").equals(text(p.getAsJsonObject(), "ClientOS"))) list.add(p);
        return reply(list, "");
    }

    private JsonObject findPackage(String packageId) {
        for (JsonElement p : data.getAsJsonArray("Packages"))
            if (text(p.getAsJsonObject(), "PackageID").equals(packageId)) return p.getAsJsonObject();
        return null;
    }

    private JsonObject createTransaction(Map<String, String> f) {
        Account a = tokens.get(f.getOrDefault("AccessToken", ""));
        if (a == null) return fail(EXPIRED);
        JsonObject p = findPackage(f.getOrDefault("Package", ""));
        if (p == null) return fail("Gói nạp " + f.get("Package") + " không tồn tại");
        Transaction t = new Transaction();
        t.id = "TR" + System.currentTimeMillis() + String.format("%04d", nextTransaction++);
        t.packageId = text(p, "PackageID");
        t.storeProductId = text(p, "ProductIDStore");
        t.amount = p.get("ValueVND").getAsLong();
        t.owner = a;
        transactions.put(t.id, t);
        JsonObject r = new JsonObject();
        r.addProperty("TransactionID", t.id);
        r.addProperty("PackageID", t.packageId);
        r.addProperty("StoreProductID", t.storeProductId);
        return reply(r, "Tạo giao dịch thành công");
    }

    /** The store receipt is kept with the transaction; a transaction charged before answers its first result again. */
    private JsonObject chargeToGame(Map<String, String> f) {
        Account a = tokens.get(f.getOrDefault("AccessToken", ""));
        if (a == null) return fail(EXPIRED);
        Transaction t = transactions.get(f.getOrDefault("TransactionID", ""));
        if (t == null || t.owner != a) return fail("Giao dịch " + f.get("TransactionID") + " không tồn tại");
        if (t.result != null) return reply(t.result, "Giao dịch đã được xử lý");
        if (!t.storeProductId.equals(f.get("ProductID"))) return fail("Sản phẩm không khớp với giao dịch");
        t.charge = f;
        JsonObject r = new JsonObject();
        r.addProperty("OrderID", f.get("OrderID"));
        r.addProperty("Package", t.packageId);
        r.addProperty("ProductID", t.storeProductId);
        r.addProperty("Amount", t.amount);
        r.addProperty("DisplayAmount", String.format(new Locale("vi", "VN"), "%,d đ", t.amount));
        r.addProperty("Time", f.get("RequestTime"));
        r.addProperty("TimeSDKServer", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        r.addProperty("Other", f.get("Other"));
        r.addProperty("RoleID", f.get("RoleID"));
        r.addProperty("RoleName", f.get("RoleName"));
        t.result = r;
        return reply(r, "Nạp thành công");
    }

    private JsonObject payFromWallet(Map<String, String> f) {
        Account a = tokens.get(f.getOrDefault("AccessToken", ""));
        if (a == null) return fail(EXPIRED);
        JsonObject r = new JsonObject();
        long amount;
        try {
            amount = new BigDecimal(f.getOrDefault("Amount", "")).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            amount = -1;
        }
        if (amount <= 0) {
            r.addProperty("IsSuccess", false);
            return reply(r, "Số tiền " + f.get("Amount") + " không hợp lệ");
        }
        if (amount > a.balance) {
            r.addProperty("IsSuccess", false);
            return reply(r, "Số dư ví không đủ: còn " + a.balance + ", cần " + amount);
        }
        a.balance -= amount;
        r.addProperty("IsSuccess", true);
        return reply(r, "Thanh toán thành công, số dư còn " + a.balance);
    }

    /** Records the unsent purchases; the SDK reads the reply's "r" as a Configs, so that is what it gets. */
    private JsonObject trackIAP(Map<String, String> f) {
        JsonArray list = JsonParser.parseString(f.getOrDefault("Data", "[]")).getAsJsonArray();
        for (JsonElement e : list) trackedIAP.add(e.toString());
        return reply(config(), "Đã ghi nhận " + list.size() + " giao dịch");
    }
}
