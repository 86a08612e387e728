// Stand-in for the SDK operator's HTTP backend (init data, tokens, accounts, email codes, orders,
// purchase delivery, collection, online heartbeat, translation): a small in-memory server on
// 127.0.0.1 serving exactly the paths listed in ApiEndpoints.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The backend stand-in. Every API answer is {"code":int,"msg":String,"data":String} over HTTP
 * 200. A token call issues a fresh token; the other calls refuse (401) a token it did not issue,
 * and the user, email, order, delivery and check-bills calls need one.
 */
public class SdkBackendServer {

    public static final int DEFAULT_PORT = 18088;

    /** Largest gap between a request's tm (seconds) and server time. */
    private static final long TIME_TOLERANCE_S = 300;
    private static final String WEB_PAY_ID = "0FGX3kuc";
    private static final String PRODUCT_PREFIX = "com.veltalio.ygtw.item_";
    private static final String TRANSLATION_KEY = "stub-translate-key";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String[] LANGUAGES = {"en", "ko", "ja", "zh", "ru", "th", "ar", "fr", "de", "es"};

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private String host;
    private final WebAssets assets = new WebAssets();
    private final SecureRandom random = new SecureRandom();

    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> guestUids = new HashMap<>();
    private final Map<String, String> identityUids = new HashMap<>();
    private final Map<String, String> emailUids = new HashMap<>();
    private final Map<String, String> accessTokenUids = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> latestCodes = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private final Set<String> verifiedCodes = new HashSet<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Set<String> usedPurchases = new HashSet<>();
    private final Map<String, List<Map<String, String>>> collected = new HashMap<>();
    private final List<String> runLog = new ArrayList<>();
    private final List<String> served = new ArrayList<>();
    private final Map<String, String> onlineTokens = new HashMap<>();
    private String dropPath;
    private int dropAfter;
    private final Map<String, Integer> failing = new HashMap<>();
    private boolean webPay;
    private double orderLimit = 1000;
    private String lastOrderNo;
    private int nextUid = 100001;
    private int nextOrder = 1;

    public SdkBackendServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) {
        SdkBackendServer backend = new SdkBackendServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        backend.start();
        System.out.println("SdkBackendServer listening on " + backend.host);
    }

    /** Binds 127.0.0.1 on the port (0 picks a free one) and starts serving. */
    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        api(ApiEndpoints.PATH_INIT_GET, false, this::init);
        api(ApiEndpoints.PATH_TOKEN, false, this::token);
        api(ApiEndpoints.PATH_GUEST_LOGIN, true, this::guestLogin);
        api(ApiEndpoints.PATH_SILENT_LOGIN, true, this::silentLogin);
        api(ApiEndpoints.PATH_ACCOUNT_LOGIN, true, this::accountLogin);
        api(ApiEndpoints.PATH_BIND_ACCOUNT, true, this::bind);
        api(ApiEndpoints.PATH_CHANNEL_LOGIN, true, this::channelLogin);
        api(ApiEndpoints.PATH_VERIFY_EMAIL, true, this::verifyEmail);
        api(ApiEndpoints.PATH_SEND_EMAIL_CODE, true, this::sendCode);
        api(ApiEndpoints.PATH_VERIFY_EMAIL_CODE, true, p -> verifyCode(p, false));
        api(ApiEndpoints.PATH_REGISTER_EMAIL_PASSWORD, true, this::register);
        api(ApiEndpoints.PATH_CHANGE_BIND_EMAIL, true, this::changeBind);
        api(ApiEndpoints.PATH_RESET_PASSWORD, true, this::resetPassword);
        api(ApiEndpoints.PATH_UNBIND_EMAIL, true, p -> verifyCode(p, true));
        api(ApiEndpoints.PATH_CREATE_ORDER, true, this::createOrder);
        api(ApiEndpoints.PATH_PAY_NOTIFY, true, this::notifyDelivery);
        api(ApiEndpoints.PATH_CHECK_BILLS, true, this::checkBills);
        for (String path : new String[]{ApiEndpoints.PATH_COLLECT_RUN_LOG, ApiEndpoints.PATH_COLLECT_ENTER_GAME,
                ApiEndpoints.PATH_COLLECT_ERROR, ApiEndpoints.PATH_COLLECT_ROLE_INFO, ApiEndpoints.PATH_COLLECT_DEVICE,
                ApiEndpoints.PATH_COLLECT_ENTER_GAME_TWO_DAYS}) {
            api(path, false, p -> collect(path, p));
        }
        api(ApiEndpoints.PATH_ONLINE_INIT, false, this::onlineInit);
        api(ApiEndpoints.PATH_ONLINE_UPDATE, false, this::onlineUpdate);
        api(ApiEndpoints.PATH_SERVER_TIME, false, p -> ok(String.valueOf(System.currentTimeMillis())));
        api(ApiEndpoints.PATH_TRANSLATE, false, this::translate);
        api(ApiEndpoints.PATH_DETECT_LANGUAGE, false, this::detectLanguage);
        api(ApiEndpoints.PATH_SUPPORTED_LANGUAGES, false, this::supportedLanguages);
        server.createContext(ApiEndpoints.PATH_PAY_WEB, this::payPage);
        server.createContext(ApiEndpoints.PATH_PAY_WEB_SUBMIT, this::paySubmit);
        server.createContext(ApiEndpoints.PATH_PAY_WEB_RESULT, this::payResult);
        server.createContext(ApiEndpoints.PATH_WEB, this::webPage);
        server.createContext(ApiEndpoints.PATH_ICONS, this::icon);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "sdk-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- test hooks ----

    /** The last code sent to that email (any purpose), or null. */
    public synchronized String latestCode(String email) {
        return latestCodes.get(normEmail(email));
    }

    /**
     * After that many more calls to the path (an ApiEndpoints.PATH_ constant), the next one gets
     * no answer: the connection closes, as when the network drops.
     */
    public synchronized void dropCall(String path, int after) {
        dropPath = path;
        dropAfter = after;
    }

    /** Every later call to the path answers that body code with no data. */
    public synchronized void failCalls(String path, int code) {
        failing.put(path, code);
    }

    /** With web pay on, new orders name the web pay page in their device field. */
    public synchronized void setWebPay(boolean webPay) {
        this.webPay = webPay;
    }

    /** An order over this amount answers 1524. */
    public synchronized void setOrderLimit(double limit) {
        this.orderLimit = limit;
    }

    /** The "event" values received by COLLECT_RUN_LOG, in order. */
    public synchronized List<String> runLog() {
        return new ArrayList<>(runLog);
    }

    /** The API paths answered so far, in order (an ApiEndpoints.PATH_ constant each). */
    public synchronized List<String> served() {
        return new ArrayList<>(served);
    }

    /** The mails sent so far, as "to=<email> type=<purpose> code=<code>". */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The parameters received by a COLLECT_* path (an ApiEndpoints.PATH_ constant), in order. */
    public synchronized List<Map<String, String>> collected(String path) {
        return new ArrayList<>(collected.getOrDefault(path, new ArrayList<>()));
    }

    /** The r_order_no of the last order created, or null. */
    public synchronized String lastOrderNo() {
        return lastOrderNo;
    }

    /** "open", "paid", or null for an unknown order. */
    public synchronized String orderStatus(String orderNo) {
        Order order = orders.get(orderNo);
        return order == null ? null : (order.purchase == null ? "open" : "paid");
    }

    // ---- init, token ----

    private Answer init(Map<String, String> p) {
        JsonObject logout = new JsonObject();
        logout.addProperty("title", "Exit game");
        logout.addProperty("content", "Do you want to leave the game?");
        JsonObject dialog = new JsonObject();
        dialog.add("logout", logout);
        JsonObject api = new JsonObject();
        api.addProperty("init_api", host + ApiEndpoints.PATH_INIT_GET);
        api.add("dialog", dialog);

        JsonArray items = new JsonArray();
        for (String[] item : WebAssets.FLOAT_ITEMS) {
            JsonObject o = new JsonObject();
            o.addProperty("key", item[0]);
            o.addProperty("title", item[1]);
            o.addProperty("url", host + ApiEndpoints.PATH_WEB + item[2]);
            o.addProperty("icon_url", host + ApiEndpoints.PATH_ICONS + item[2] + ".png");
            o.addProperty("selected_icon_url", host + ApiEndpoints.PATH_ICONS + item[2] + "_selected.png");
            items.add(o);
        }
        JsonObject web = new JsonObject();
        web.addProperty("user_agreement", host + ApiEndpoints.PATH_WEB + "agreement");
        web.addProperty("privacy_policy", host + ApiEndpoints.PATH_WEB + "privacy");
        web.add("float_items", items);

        JsonObject data = new JsonObject();
        data.addProperty("translation_key", encode(TRANSLATION_KEY));
        data.addProperty("is_test_device", 0);
        data.addProperty("local_timestamp", System.currentTimeMillis());
        data.add("api", api);
        data.add("web", web);
        return ok(data.toString());
    }

    private Answer token(Map<String, String> p) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return ok(token);
    }

    // ---- accounts ----

    private Answer guestLogin(Map<String, String> p) {
        String androidId = p.get("android_id");
        if (isEmpty(androidId)) {
            return fail(400, "android_id is required.");
        }
        String uid = guestUids.get(androidId);
        boolean created = uid == null;
        if (created) {
            uid = newAccount().uid;
            guestUids.put(androidId, uid);
        }
        return login(accounts.get(uid), created);
    }

    private Answer silentLogin(Map<String, String> p) {
        JsonObject uinfo = uinfo(p);
        Account account = uinfo == null ? null : accounts.get(str(uinfo, "uid"));
        if (account == null) {
            return fail(404, "Account not found, please log in again.");
        }
        return login(account, false);
    }

    private Answer accountLogin(Map<String, String> p) {
        JsonObject uinfo = uinfo(p);
        if (uinfo == null || isEmpty(str(uinfo, "bind_v"))) {
            return fail(400, "Login data is missing.");
        }
        String bindV = str(uinfo, "bind_v");
        String type = identityType(uinfo, p.get("ltype"));
        if ("Email".equals(type)) {
            String email = normEmail(bindV);
            Account account = accounts.get(emailUids.get(email));
            if (account == null) {
                return fail(404, "This email is not registered.");
            }
            String vcode = str(uinfo, "vcode");
            if (vcode != null) {
                if (!takeCode(email, vcode, "login")) {
                    return fail(403, "Incorrect verification code.");
                }
            } else if (account.password == null || !account.password.equals(str(uinfo, "pwd"))) {
                return fail(403, "Incorrect email or password.");
            }
            return login(account, false);
        }
        if (type == null) {
            return fail(400, "Unsupported login type.");
        }
        String key = type + ":" + bindV;
        String uid = identityUids.get(key);
        boolean created = uid == null;
        if (created) {
            Account account = newAccount();
            account.setIdentity(type, key);
            identityUids.put(key, account.uid);
            uid = account.uid;
        }
        return login(accounts.get(uid), created);
    }

    private Answer channelLogin(Map<String, String> p) {
        String data = p.get("cch_login_data");
        if (isEmpty(data)) {
            return fail(400, "Channel login data is missing.");
        }
        String key = "Channel:" + data;
        String uid = identityUids.get(key);
        boolean created = uid == null;
        if (created) {
            uid = newAccount().uid;
            identityUids.put(key, uid);
        }
        return login(accounts.get(uid), created);
    }

    private Answer bind(Map<String, String> p) {
        JsonObject uinfo = uinfo(p);
        Account account = uinfo == null ? null : accounts.get(str(uinfo, "uid"));
        if (account == null) {
            return fail(404, "Account not found, please log in again.");
        }
        String bindV = str(uinfo, "bind_v");
        if (isEmpty(bindV)) {
            return fail(400, "Bind data is missing.");
        }
        String type = identityType(uinfo, p.get("btype"));
        if ("Email".equals(type)) {
            String email = normEmail(bindV);
            String owner = emailUids.get(email);
            if (owner != null && !owner.equals(account.uid)) {
                return fail(409, "This email is already bound to another account.");
            }
            if (account.email != null && !account.email.equals(email)) {
                return fail(409, "This account is already bound to an email.");
            }
            if (isEmpty(str(uinfo, "pwd"))) {
                return fail(400, "Password is required.");
            }
            if (!takeCode(email, str(uinfo, "vcode"), "bind")) {
                return fail(403, "Incorrect verification code.");
            }
            account.email = email;
            account.password = str(uinfo, "pwd");
            emailUids.put(email, account.uid);
            return ok(accountJson(account, false));
        }
        if (type == null) {
            return fail(400, "Unsupported bind type.");
        }
        String key = type + ":" + bindV;
        String owner = identityUids.get(key);
        if (owner != null && !owner.equals(account.uid)) {
            return fail(409, "This " + type + " account is already bound to another account.");
        }
        String current = account.identity(type);
        if (current != null && !current.equals(key)) {
            return fail(409, "This account is already bound to a " + type + " account.");
        }
        account.setIdentity(type, key);
        identityUids.put(key, account.uid);
        return ok(accountJson(account, false));
    }

    // ---- email ----

    /** Checks an address for a purpose: bind/change_bind free of other accounts, login/forget_pwd registered. */
    private Answer verifyEmail(Map<String, String> p) {
        JsonObject uinfo = uinfo(p);
        if (uinfo == null) {
            return fail(400, "Email data is missing.");
        }
        String email = normEmail(str(uinfo, "bind_v"));
        String purpose = str(uinfo, "type") != null ? str(uinfo, "type") : p.get("type");
        if (email == null || !EMAIL.matcher(email).matches()) {
            return fail(400, "Please enter a valid email address.");
        }
        String owner = emailUids.get(email);
        if ("bind".equals(purpose) || "change_bind".equals(purpose)) {
            if (owner != null && !owner.equals(str(uinfo, "uid"))) {
                return fail(409, "This email is already bound to another account.");
            }
        } else if ("login".equals(purpose) || "forget_pwd".equals(purpose)) {
            if (owner == null) {
                return fail(404, "This email is not registered.");
            }
        } else {
            return fail(400, "Unknown email check type.");
        }
        return ok("");
    }

    /** Makes a 6-digit code for (email, type) and puts it in the outbox; the email is uinfo's bind_v or the user's. */
    private Answer sendCode(Map<String, String> p) {
        String purpose = p.get("type");
        if (!isPurpose(purpose)) {
            return fail(400, "Unknown verification code type.");
        }
        JsonObject uinfo = uinfo(p);
        String email = uinfo == null ? null : normEmail(str(uinfo, "bind_v"));
        if (email == null && uinfo != null && accounts.containsKey(str(uinfo, "uid"))) {
            email = accounts.get(str(uinfo, "uid")).email;
        }
        if (email == null || !EMAIL.matcher(email).matches()) {
            return fail(400, "Please enter a valid email address.");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(email + "|" + purpose, code);
        latestCodes.put(email, code);
        String mail = "to=" + email + " type=" + purpose + " code=" + code;
        outbox.add(mail);
        System.out.println("[backend outbox] " + mail);
        return new Answer(200, "A verification code has been sent to " + email + ".", "");
    }

    /**
     * Checks vcode for (email, type) and answers the encoded {"old_bind_v": email}. The email is
     * uinfo's "email", else the user's; the unbind call takes only the user's, for change_bind
     * or forget_pwd.
     */
    private Answer verifyCode(Map<String, String> p, boolean currentUser) {
        JsonObject uinfo = uinfo(p);
        String purpose = p.get("type");
        if (uinfo == null || (currentUser ? !("change_bind".equals(purpose) || "forget_pwd".equals(purpose)) : !isPurpose(purpose))) {
            return fail(400, "Unknown verification code type.");
        }
        Account account = accounts.get(str(uinfo, "uid"));
        String email = currentUser ? null : normEmail(str(uinfo, "email"));
        if (email == null && account != null) {
            email = account.email;
        }
        if (email == null) {
            return fail(404, "No email is bound to this account.");
        }
        if (!takeCode(email, p.get("vcode"), purpose)) {
            return fail(403, "Incorrect verification code.");
        }
        verifiedCodes.add(email + "|" + purpose);
        JsonObject data = new JsonObject();
        data.addProperty("old_bind_v", email);
        return ok(encode(data.toString()));
    }

    private Answer register(Map<String, String> p) {
        JsonObject uinfo = uinfo(p);
        String email = uinfo == null ? null : normEmail(str(uinfo, "bind_v"));
        if (email == null || !EMAIL.matcher(email).matches()) {
            return fail(400, "Please enter a valid email address.");
        }
        if (isEmpty(str(uinfo, "pwd"))) {
            return fail(400, "Password is required.");
        }
        if (emailUids.containsKey(email)) {
            return fail(409, "This email is already registered.");
        }
        String vcode = str(uinfo, "vcode");
        if (!takeCode(email, vcode, "login") && !takeCode(email, vcode, "bind")) {
            return fail(403, "Incorrect verification code.");
        }
        Account account = newAccount();
        account.email = email;
        account.password = str(uinfo, "pwd");
        emailUids.put(email, account.uid);
        return login(account, true);
    }

    /** Moves the user's binding from old_bind_v (its change_bind code checked) to bind_v (after its code). */
    private Answer changeBind(Map<String, String> p) {
        JsonObject uinfo = uinfo(p);
        Account account = uinfo == null ? null : accounts.get(str(uinfo, "uid"));
        if (account == null || account.email == null) {
            return fail(404, "No email is bound to this account.");
        }
        String old = normEmail(str(uinfo, "old_bind_v"));
        if (old != null && !old.equals(account.email)) {
            return fail(403, "The current email does not match this account.");
        }
        if (!verifiedCodes.contains(account.email + "|change_bind")) {
            return fail(403, "Please verify the current email first.");
        }
        String email = normEmail(str(uinfo, "bind_v"));
        if (email == null || !EMAIL.matcher(email).matches()) {
            return fail(400, "Please enter a valid email address.");
        }
        String owner = emailUids.get(email);
        if (owner != null && !owner.equals(account.uid)) {
            return fail(409, "This email is already bound to another account.");
        }
        if (!takeCode(email, p.get("vcode"), "change_bind")) {
            return fail(403, "Incorrect verification code.");
        }
        verifiedCodes.remove(account.email + "|change_bind");
        emailUids.remove(account.email);
        emailUids.put(email, account.uid);
        account.email = email;
        if (!isEmpty(str(uinfo, "pwd"))) {
            account.password = str(uinfo, "pwd");
        }
        return ok(accountJson(account, false));
    }

    /** Sets the password of bind_v (else the user's email) once its forget_pwd code was verified. */
    private Answer resetPassword(Map<String, String> p) {
        JsonObject uinfo = uinfo(p);
        if (uinfo == null || isEmpty(str(uinfo, "pwd"))) {
            return fail(400, "Password is required.");
        }
        String email = normEmail(str(uinfo, "bind_v"));
        if (email == null && accounts.containsKey(str(uinfo, "uid"))) {
            email = accounts.get(str(uinfo, "uid")).email;
        }
        Account account = email == null ? null : accounts.get(emailUids.get(email));
        if (account == null) {
            return fail(404, "This email is not registered.");
        }
        if (!verifiedCodes.remove(email + "|forget_pwd")) {
            return fail(403, "Please verify the email first.");
        }
        account.password = str(uinfo, "pwd");
        return ok("");
    }

    // ---- orders ----

    private Answer createOrder(Map<String, String> p) {
        Account account = accounts.get(accessTokenUids.get(p.get("access_token")));
        if (account == null) {
            return fail(403, "Please log in again.");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(p.get("order_amt"));
        } catch (RuntimeException e) {
            return fail(400, "Invalid order amount.");
        }
        if (amount.signum() <= 0) {
            return fail(400, "Invalid order amount.");
        }
        if (amount.doubleValue() > orderLimit) {
            return fail(1524, "A single payment cannot exceed " + BigDecimal.valueOf(orderLimit).stripTrailingZeros().toPlainString() + ".");
        }
        Order order = new Order();
        order.orderNo = "RS" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                + String.format(Locale.ROOT, "%04d", nextOrder++);
        order.uid = account.uid;
        order.productId = PRODUCT_PREFIX + amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
        order.amount = amount.toPlainString();
        order.currency = p.get("currency") == null ? "" : p.get("currency");
        order.subject = p.get("app_subject");
        orders.put(order.orderNo, order);
        lastOrderNo = order.orderNo;

        JsonObject cch = new JsonObject();
        cch.addProperty("product_id", order.productId);
        cch.addProperty("notify_url", host + ApiEndpoints.PATH_PAY_NOTIFY);
        cch.addProperty("check_bills_url", host + ApiEndpoints.PATH_CHECK_BILLS);
        JsonObject trade = new JsonObject();
        trade.addProperty("order_no", urlEncode(order.orderNo));
        trade.addProperty("product_id", urlEncode(order.productId));
        trade.addProperty("amount", urlEncode(order.amount));
        trade.addProperty("currency", urlEncode(order.currency));
        String device = "";
        if (webPay) {
            JsonObject d = new JsonObject();
            d.addProperty("id", WEB_PAY_ID);
            d.addProperty("rs_url", host + ApiEndpoints.PATH_PAY_WEB);
            device = encode(d.toString());
        }
        JsonObject data = new JsonObject();
        data.addProperty("r_order_no", order.orderNo);
        data.add("cch_data", cch);
        data.add("trade_data", trade);
        data.addProperty("device", device);
        return ok(data.toString());
    }

    /** Delivery: the payload must name an open order of its uid with the purchase's product. */
    private Answer notifyDelivery(Map<String, String> p) {
        JsonObject payload = json(p.get("payload"));
        JsonObject purchase = json(p.get("purchase_data"));
        if (payload == null || purchase == null || isEmpty(str(purchase, "purchaseToken"))) {
            return fail(400, "Purchase data is missing.");
        }
        String orderNo = str(payload, "order_no");
        Order order = orders.get(orderNo);
        if (order == null || (p.containsKey("order_no") && !p.get("order_no").equals(orderNo))) {
            return fail(404, "Unknown order.");
        }
        String product = str(payload, "product_id");
        if (!order.uid.equals(str(payload, "uid")) || !order.productId.equals(product)
                || !order.productId.equals(str(purchase, "productId"))
                || (p.containsKey("product_id") && !order.productId.equals(p.get("product_id")))) {
            return fail(403, "The purchase does not match the order.");
        }
        String purchaseToken = str(purchase, "purchaseToken");
        if (order.purchase != null) {
            return order.purchase.equals(purchaseToken) ? ok(paidJson(order)) : fail(409, "The order is already paid.");
        }
        if (!usedPurchases.add(purchaseToken)) {
            return fail(409, "This purchase was already delivered.");
        }
        order.purchase = purchaseToken;
        System.out.println("[backend] order " + orderNo + " paid by store purchase");
        return ok(paidJson(order));
    }

    private Answer checkBills(Map<String, String> p) {
        Order order = orders.get(p.get("order_no"));
        if (order == null) {
            return fail(404, "Unknown order.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", order.purchase == null ? "unpaid" : "paid");
        return ok(data.toString());
    }

    private String paidJson(Order order) {
        JsonObject data = new JsonObject();
        data.addProperty("order_no", order.orderNo);
        data.addProperty("status", "paid");
        return data.toString();
    }

    private void payPage(HttpExchange ex) throws IOException {
        if (!exactPath(ex)) {
            return;
        }
        Map<String, String> p = params(ex);
        String html;
        synchronized (this) {
            Order order = orders.get(p.get("order_no"));
            html = order == null ? null : WebAssets.payPage(order.orderNo, order.subject, order.amount, order.currency,
                    order.purchase != null, ApiEndpoints.PATH_PAY_WEB_SUBMIT);
        }
        if (html == null) {
            send(ex, 404, "text/html; charset=utf-8", WebAssets.notFoundPage().getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The pay page's form: "pay" marks the order paid; both answers redirect to the result page. */
    private void paySubmit(HttpExchange ex) throws IOException {
        if (!exactPath(ex)) {
            return;
        }
        Map<String, String> p = params(ex);
        String orderNo = p.get("order_no");
        boolean pay = "pay".equals(p.get("action"));
        synchronized (this) {
            Order order = orders.get(orderNo);
            if (order == null) {
                send(ex, 404, "text/html; charset=utf-8", WebAssets.notFoundPage().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (pay && order.purchase == null) {
                order.purchase = "web:" + orderNo;
                System.out.println("[backend] order " + orderNo + " paid on the web pay page");
            }
        }
        ex.getResponseHeaders().add("Location", host + ApiEndpoints.PATH_PAY_WEB_RESULT + "?order_no="
                + urlEncode(orderNo) + "&status=" + (pay ? "success" : "cancel"));
        send(ex, 302, "text/html; charset=utf-8", new byte[0]);
    }

    private void payResult(HttpExchange ex) throws IOException {
        if (!exactPath(ex)) {
            return;
        }
        boolean success = "success".equals(params(ex).get("status"));
        send(ex, 200, "text/html; charset=utf-8", WebAssets.resultPage(success).getBytes(StandardCharsets.UTF_8));
    }

    // ---- collect, online, time, translation ----

    private Answer collect(String path, Map<String, String> p) {
        collected.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
        if (ApiEndpoints.PATH_COLLECT_RUN_LOG.equals(path)) {
            runLog.add(p.get("event"));
        }
        return ok("");
    }

    private Answer onlineInit(Map<String, String> p) {
        if (p.containsKey("tm") && !nearServerTime(p.get("tm"))) {
            return fail(1002, "Time stamp out of range.");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        onlineTokens.put(token, p.get("role_id"));
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return ok(data.toString());
    }

    private Answer onlineUpdate(Map<String, String> p) {
        if (!onlineTokens.containsKey(p.get("token"))) {
            return fail(200001, "Online session not found.");
        }
        if (!nearServerTime(p.get("tm"))) {
            return fail(1002, "Time stamp out of range.");
        }
        return ok("");
    }

    private Answer translate(Map<String, String> p) {
        if (!translationKeyOk(p)) {
            return fail(403, "Invalid translation key.");
        }
        if (isEmpty(p.get("text")) || isEmpty(p.get("target"))) {
            return fail(400, "text and target are required.");
        }
        return ok("[" + p.get("target") + "] " + p.get("text"));
    }

    private Answer detectLanguage(Map<String, String> p) {
        if (!translationKeyOk(p)) {
            return fail(403, "Invalid translation key.");
        }
        String text = p.get("text");
        if (isEmpty(text)) {
            return fail(400, "text is required.");
        }
        String lang = "en";
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(text.charAt(i));
            if (script == Character.UnicodeScript.HANGUL) {
                lang = "ko";
            } else if (script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA) {
                lang = "ja";
            } else if (script == Character.UnicodeScript.HAN) {
                lang = "zh";
            } else if (script == Character.UnicodeScript.CYRILLIC) {
                lang = "ru";
            } else if (script == Character.UnicodeScript.THAI) {
                lang = "th";
            } else if (script == Character.UnicodeScript.ARABIC) {
                lang = "ar";
            } else {
                continue;
            }
            if (!"zh".equals(lang)) {
                break;
            }
        }
        return ok(lang);
    }

    private Answer supportedLanguages(Map<String, String> p) {
        if (!translationKeyOk(p)) {
            return fail(403, "Invalid translation key.");
        }
        JsonArray list = new JsonArray();
        for (String lang : LANGUAGES) {
            list.add(lang);
        }
        return ok(list.toString());
    }

    /** A "key" parameter, when sent, must be the translation key of the init data. */
    private boolean translationKeyOk(Map<String, String> p) {
        return !p.containsKey("key") || TRANSLATION_KEY.equals(p.get("key"));
    }

    // ---- web pages, icons ----

    private void webPage(HttpExchange ex) throws IOException {
        String html = assets.page(ex.getRequestURI().getPath().substring(ApiEndpoints.PATH_WEB.length()));
        if (html == null) {
            send(ex, 404, "text/html; charset=utf-8", WebAssets.notFoundPage().getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void icon(HttpExchange ex) throws IOException {
        byte[] png = assets.icon(ex.getRequestURI().getPath().substring(ApiEndpoints.PATH_ICONS.length()));
        if (png == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/png", png);
        }
    }

    // ---- plumbing ----

    private interface Route {
        Answer answer(Map<String, String> params);
    }

    private static final class Answer {
        final int code;
        final String msg;
        final String data;

        Answer(int code, String msg, String data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    private static final class Account {
        String uid;
        String email;
        String password;
        String google;
        String facebook;
        String accessToken;

        String identity(String type) {
            return "GooglePlay".equals(type) ? google : "FaceBook".equals(type) ? facebook : null;
        }

        void setIdentity(String type, String key) {
            if ("GooglePlay".equals(type)) {
                google = key;
            } else if ("FaceBook".equals(type)) {
                facebook = key;
            }
        }
    }

    private static final class Order {
        String orderNo;
        String uid;
        String productId;
        String amount;
        String currency;
        String subject;
        /** The purchase token (or "web:" + order) that paid it; null while open. */
        String purchase;
    }

    /** Registers an API path; tokenRequired calls refuse a missing token too. */
    private void api(String path, boolean tokenRequired, Route route) {
        server.createContext(path, ex -> {
            if (!exactPath(ex)) {
                return;
            }
            Map<String, String> p = params(ex);
            Answer answer;
            synchronized (this) {
                if (path.equals(dropPath) && dropAfter-- == 0) {
                    dropPath = null;
                    System.out.println("[backend] " + ex.getRequestMethod() + " " + path + " -> dropped");
                    ex.close();
                    return;
                }
                String token = p.get("token");
                boolean ownToken = ApiEndpoints.PATH_ONLINE_UPDATE.equals(path) || ApiEndpoints.PATH_TOKEN.equals(path);
                if (!ownToken && (token != null || tokenRequired) && !tokens.contains(token)) {
                    answer = fail(401, "invalid token");
                } else if (failing.containsKey(path)) {
                    answer = fail(failing.get(path), "failing");
                } else {
                    answer = route.answer(p);
                }
                served.add(path);
            }
            System.out.println("[backend] " + ex.getRequestMethod() + " " + path + " -> " + answer.code
                    + (answer.code == 200 ? "" : " " + answer.msg));
            JsonObject body = new JsonObject();
            body.addProperty("code", answer.code);
            body.addProperty("msg", answer.msg);
            body.addProperty("data", answer.data == null ? "" : answer.data);
            send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** Prefix contexts also catch longer paths: answer those 404. */
    private boolean exactPath(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals(ex.getHttpContext().getPath())) {
            return true;
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    /** Query and form-encoded body parameters together. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
        }
        parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Account newAccount() {
        Account account = new Account();
        account.uid = String.valueOf(nextUid++);
        accounts.put(account.uid, account);
        return account;
    }

    /** Issues a fresh access token (the old one stops working) and answers the account. */
    private Answer login(Account account, boolean created) {
        if (account.accessToken != null) {
            accessTokenUids.remove(account.accessToken);
        }
        account.accessToken = UUID.randomUUID().toString().replace("-", "");
        accessTokenUids.put(account.accessToken, account.uid);
        return ok(accountJson(account, created));
    }

    private static String accountJson(Account account, boolean created) {
        JsonObject bindInfo = new JsonObject();
        bindInfo.addProperty("google_play", account.google != null);
        bindInfo.addProperty("email", account.email != null);
        bindInfo.addProperty("face_book", account.facebook != null);
        JsonObject detail = new JsonObject();
        detail.addProperty("uid", account.uid);
        detail.add("bind_info", bindInfo);
        detail.addProperty("bind_vinfo", account.email == null ? "" : account.email);
        JsonObject info = new JsonObject();
        info.addProperty("access_token", account.accessToken);
        info.addProperty("first_login", created ? 1 : 0);
        info.add("user_detail", detail);
        return info.toString();
    }

    /** The code for (email, purpose) when it matches; a matching code is used up. */
    private boolean takeCode(String email, String code, String purpose) {
        String key = email + "|" + purpose;
        if (code == null || !code.equals(codes.get(key))) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    /** The identity name for uinfo's bind_type (2 Google, 3 Facebook, 4 email), else the ltype/btype name. */
    private static String identityType(JsonObject uinfo, String typeName) {
        String bindType = str(uinfo, "bind_type");
        String name = "2".equals(bindType) ? "GooglePlay" : "3".equals(bindType) ? "FaceBook"
                : "4".equals(bindType) ? "Email" : typeName;
        return "GooglePlay".equals(name) || "FaceBook".equals(name) || "Email".equals(name) ? name : null;
    }

    private static boolean isPurpose(String type) {
        return "bind".equals(type) || "change_bind".equals(type) || "forget_pwd".equals(type) || "login".equals(type);
    }

    private static boolean nearServerTime(String tm) {
        try {
            long seconds = Long.parseLong(tm.trim());
            return Math.abs(seconds - System.currentTimeMillis() / 1000) <= TIME_TOLERANCE_S;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The decoded uinfo parameter (SDKUtils.encodeSpecial of a JSON object), or null. */
    private static JsonObject uinfo(Map<String, String> p) {
        String raw = p.get("uinfo");
        if (isEmpty(raw)) {
            return null;
        }
        try {
            return json(decode(raw));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JsonObject json(String text) {
        if (isEmpty(text)) {
            return null;
        }
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String normEmail(String email) {
        return isEmpty(email) ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** SDKUtils' protocol encoding: Base64 of UTF-8 text. */
    static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64.replaceAll("[\\r\\n]", "")), StandardCharsets.UTF_8);
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Answer ok(String data) {
        return new Answer(200, "success", data);
    }

    private static Answer fail(int code, String msg) {
        return new Answer(code, msg, "");
    }
}
