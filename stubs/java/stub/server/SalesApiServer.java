/*
 * Stands in for the company's sales API server (https://salesapi.vendor.example/api/), which can't be had.
 * A small HTTP server on loopback (127.0.0.1) that answers the calls the app makes, computed from the seed file
 * <stub.dataDir>/seed.json (default stubs/data) and from the requests; what the app sends is kept in memory.
 *
 * Base URL     http://127.0.0.1:<port>/api/  (the app reads it from the system property "edaf.baseUrl").
 * Token        header "Authorization: <accessToken>" on every call but login and images/; missing or unknown: 401.
 * Envelope     {"success","message","developerMessage","responseBody"}; failures also carry "Message" (contact reads it)
 *              and come with 400 (bad request), 404 (no such call or record), 401 (token).
 * Login        POST login {"userName":s,"password":s,"language":s,"appCode":s}
 *              -> {"success":true,"message":"Welcome <name>",...,"responseBody":{"accessToken":s,"user":{User},"appSetting":{AppSetting}}}
 *              wrong name/password or inactive user -> HTTP 200 {"success":false,"message":"...","responseBody":null}.
 *              The user's "settings" in the seed override the seed's "appSetting".
 * Sync         lastSyncDate = Unix seconds: only seed rows whose "modifiedDate" (UTC) is later; empty = every row.
 * Images       GET images/<name> or <name> (the base URL plus a visual's name) without token: image.png for each image name in the data, or a file sent to upload.
 * Run          java -cp <classes>:gson.jar stub.server.SalesApiServer [port]   (or -Dstub.port=N; 0 = a free port)
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SalesApiServer {

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final BigDecimal ZERO = BigDecimal.ZERO.setScale(2);

    interface Handler { Reply handle(Call c) throws Exception; }

    static class Reply {
        final int status; final String type; final byte[] data;
        Reply(int status, String type, byte[] data) { this.status = status; this.type = type; this.data = data; }
    }

    static class Call {
        Matcher path; Map<String, String> query = new HashMap<>(); byte[] body; String contentType, host; JsonObject user;
        String arg(int i) { return path.group(i); }
        String q(String key) { return query.getOrDefault(key, ""); }
        JsonObject json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
        }
    }

    private final Path dataDir;
    private final List<Object[]> routes = new ArrayList<>();   // {method, Pattern, open (no token), Handler}
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Set<String> imageNames = new HashSet<>();
    private final List<JsonObject> contacts = new ArrayList<>(), mails = new ArrayList<>();
    private JsonObject seed;
    private HttpServer server;

    public SalesApiServer() { this(Paths.get(System.getProperty("stub.dataDir", "stubs/data"))); }

    public SalesApiServer(Path dataDir) {
        this.dataDir = dataDir;
        route("POST", "login", true, this::login);
        route("GET", "(?:images/)?([^/]+\\.(?:png|jpe?g|gif))", true, this::image);
        route("GET", "Sync/check", false, this::syncCheck);
        route("GET", "items", false, c -> page(c, "items", list("items", i -> changed(c, i)
                && !(bool(i, "isDeleted") && c.q("excludeDeletedItems").equalsIgnoreCase("true"))), i -> itemOut(i, c.user)));
        route("GET", "items/lastprices", false, c -> page(c, "prices", list("lastPrices", p -> changed(c, p)), p -> strip(p, "modifiedDate")));
        route("GET", "items/deleted", false, c -> ok("", ids(list("items", i -> bool(i, "isDeleted") && changed(c, i)))));
        route("GET", "items/inventory", false, c -> page(c, "items", list("items", i -> !bool(i, "isDeleted") && changed(c, i)),
                i -> pick(i, "id", "inventoryStatus", "inventoryQuantity")));
        route("GET", "items/likes", false, c -> ok("", toArray(likesOf(c.user))));
        route("POST", "items/([^/]+)/likes", false, c -> like(c, true));
        route("DELETE", "items/([^/]+)/likes", false, c -> like(c, false));
        route("GET", "customers", false, c -> page(c, "customers", list("customers", k -> changed(c, k)), this::customerOut));
        route("GET", "crossreferences", false, c -> ok("", all("crossReferences")));
        route("GET", "campaigns", false, c -> ok("", campaigns()));
        route("GET", "categories", false, c -> ok("", categoriesOut(all("categories"))));
        route("GET", "translations", false, c -> ok("", all("translations")));
        route("GET", "depositreferences", false, c -> ok("", all("depositReferences")));
        route("GET", "Account/multiUsers", false, c -> ok("", c.user.has("subUsers") ? c.user.getAsJsonArray("subUsers") : new JsonArray()));
        route("GET", "customers/([^/]+)/lastprices/([^/]+)", false, this::lastPrices);
        route("POST", "orders", false, this::postOrder);
        route("POST", "upload", false, this::upload);
        route("GET", "salesperson/orders", false, c -> { String day = date(c, "sendDate");
            return ok("", headers(list("orders", o -> mine(c, o) && str(o, "postingDate").startsWith(day)), false)); });
        route("GET", "customers/([^/]+)/orders", false, c -> { String id = str(customer(c), "id");
            return ok("", headers(list("orders", o -> str(o, "customerId").equals(id)), false)); });
        route("GET", "customers/([^/]+)/orders/([^/]+)", false, c -> ok("", linesOut(order(c))));
        route("GET", "customers/([^/]+)/invoices", false, this::invoices);
        route("GET", "customers/([^/]+)/invoices/([^/]+)", false, c -> ok("", linesOut(invoice(c))));
        route("GET", "customers/([^/]+)/invoices/([^/]+)/sendMail", false, this::sendMail);
        route("GET", "customers/([^/]+)/invoices/([^/]+)/pdf", false, this::pdf);
        route("POST", "customers/([^/]+)/payments", false, this::postPayment);
        route("GET", "customers/([^/]+)/payments", false, c -> { String id = str(customer(c), "id");
            return ok("", paymentsOut(list("payments", p -> str(p, "customerId").equals(id)))); });
        route("GET", "customers/([^/]+)/payments/([^/]+)", false, c -> ok("", new JsonPrimitive(document(payment(c), c.q("printType")))));
        route("GET", "salesperson/payments", false, c -> { String day = date(c, "postingDate");
            return ok("", paymentsOut(list("payments", p -> mine(c, p) && str(p, "postingDate").startsWith(day)))); });
        route("POST", "contact", false, this::contact);
    }

    public static void main(String[] args) throws IOException {
        int port = new SalesApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080));
        System.out.println("Sales API stub listening on http://127.0.0.1:" + port + "/api/");
    }

    /** Loads the seed and starts serving on loopback; port 0 picks a free port. Returns the bound port. */
    public int start(int port) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve("seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        collectImageNames(seed);
        for (JsonElement u : all("users")) {
            Set<String> liked = new LinkedHashSet<>();
            if (u.getAsJsonObject().has("likedItems")) for (JsonElement e : u.getAsJsonObject().getAsJsonArray("likedItems")) liked.add(e.getAsString());
            likes.put(str(u.getAsJsonObject(), "id"), liked);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() { if (server != null) server.stop(0); }

    // ---------------------------------------------------------------- transport

    private void route(String method, String path, boolean open, Handler handler) {
        routes.add(new Object[]{method, Pattern.compile(path, Pattern.CASE_INSENSITIVE), open, handler});
    }

    private void serve(HttpExchange x) throws IOException {
        Reply reply;
        try {
            reply = dispatch(x);
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | DateTimeException e) {
            reply = fail(400, "The request could not be read: " + e.getMessage());
        } catch (Exception e) {
            reply = fail(500, "The server failed: " + e);
        }
        x.getResponseHeaders().set("Content-Type", reply.type);
        x.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        try (OutputStream out = x.getResponseBody()) { out.write(reply.data); }
    }

    private Reply dispatch(HttpExchange x) throws Exception {
        String path = URLDecoder.decode(x.getRequestURI().getRawPath().substring("/api/".length()), "UTF-8").replaceAll("/+$", "");
        for (Object[] r : routes) {
            Matcher m = ((Pattern) r[1]).matcher(path);
            if (!r[0].equals(x.getRequestMethod()) || !m.matches()) continue;
            Call c = new Call();
            c.path = m;
            c.body = x.getRequestBody().readAllBytes();
            c.contentType = x.getRequestHeaders().getFirst("Content-Type");
            c.host = x.getRequestHeaders().getFirst("Host");
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) c.query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            if (!(Boolean) r[2]) {
                c.user = sessions.get(x.getRequestHeaders().getFirst("Authorization"));
                if (c.user == null) return fail(401, "Your session has ended, please log in again.");
            }
            try {
                return ((Handler) r[3]).handle(c);
            } catch (NotFound e) {
                return fail(404, e.getMessage());
            }
        }
        return fail(404, "No such call: " + x.getRequestMethod() + " /api/" + path);
    }

    static class NotFound extends RuntimeException { NotFound(String m) { super(m); } }

    private static Reply envelope(int status, boolean success, String message, JsonElement body) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        o.addProperty("developerMessage", success ? "" : message);
        o.add("responseBody", body == null ? JsonNull.INSTANCE : body);
        if (!success) o.addProperty("Message", message);
        return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(String message, JsonElement body) { return envelope(200, true, message, body); }

    static Reply fail(int status, String message) { return envelope(status, false, message, null); }

    // ---------------------------------------------------------------- data helpers

    JsonArray all(String name) { return seed.has(name) ? seed.getAsJsonArray(name) : new JsonArray(); }

    List<JsonObject> list(String name, Predicate<JsonObject> filter) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : all(name)) if (filter.test(e.getAsJsonObject())) rows.add(e.getAsJsonObject());
        return rows;
    }

    JsonObject find(String name, String id) {
        for (JsonObject o : list(name, o -> str(o, "id").equalsIgnoreCase(id))) return o;
        return null;
    }

    static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    static boolean bool(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }

    static BigDecimal num(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBigDecimal() : BigDecimal.ZERO; }

    static JsonObject strip(JsonObject o, String... keys) {
        JsonObject copy = o.deepCopy();
        for (String k : keys) copy.remove(k);
        return copy;
    }

    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject copy = new JsonObject();
        for (String k : keys) copy.add(k, o.get(k));
        return copy;
    }

    static JsonArray toArray(Iterable<?> values) {
        JsonArray a = new JsonArray();
        for (Object v : values) a.add(v instanceof JsonElement ? (JsonElement) v : new JsonPrimitive(String.valueOf(v)));
        return a;
    }

    static JsonArray ids(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject o : rows) a.add(str(o, "id"));
        return a;
    }

    static String now() { return LocalDateTime.now().format(ISO); }

    private void collectImageNames(JsonElement e) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) collectImageNames(kv.getValue());
        else if (e.isJsonArray()) for (JsonElement v : e.getAsJsonArray()) collectImageNames(v);
        else if (e.isJsonPrimitive() && e.getAsString().matches("(?i)[^/]+\\.(png|jpe?g)")) imageNames.add(e.getAsString());
    }

    /** Rows changed after lastSyncDate (Unix seconds); an empty lastSyncDate means every row. */
    static boolean changed(Call c, JsonObject row) {
        String since = c.q("lastSyncDate");
        return since.isEmpty() || LocalDateTime.parse(str(row, "modifiedDate"), ISO).toEpochSecond(ZoneOffset.UTC) > Long.parseLong(since);
    }

    static boolean mine(Call c, JsonObject row) { return str(row, "userId").equals(str(c.user, "id")); }

    static String date(Call c, String key) { return LocalDate.parse(c.q(key)).toString(); }

    Reply page(Call c, String key, List<JsonObject> rows, java.util.function.Function<JsonObject, JsonObject> out) {
        int number = c.q("pageNumber").isEmpty() ? 1 : Integer.parseInt(c.q("pageNumber"));
        int size = c.q("pageSize").isEmpty() ? 100 : Integer.parseInt(c.q("pageSize"));
        if (number < 1 || size < 1) return fail(400, "pageNumber and pageSize must be 1 or more.");
        int count = Math.max(1, (rows.size() + size - 1) / size);
        JsonArray slice = new JsonArray();
        for (int i = (number - 1) * size; i < Math.min(rows.size(), number * size); i++) slice.add(out.apply(rows.get(i)));
        JsonObject body = new JsonObject();
        body.addProperty("hasNextPage", number < count);
        body.addProperty("pageCount", count);
        body.addProperty("pageNumber", number);
        body.add(key, slice);
        return ok("", body);
    }

    // ---------------------------------------------------------------- sign-in, images, sync

    Reply login(Call c) {
        JsonObject body = c.json();
        for (JsonObject u : list("users", u -> str(u, "username").equalsIgnoreCase(str(body, "userName").trim()))) {
            if (!str(u, "password").equals(str(body, "password"))) break;
            if (!bool(u, "isActive")) return envelope(200, false, "This user is not active.", null);
            String token = UUID.randomUUID().toString();
            sessions.put(token, u);
            JsonObject setting = seed.getAsJsonObject("appSetting").deepCopy();
            if (u.has("settings")) for (Map.Entry<String, JsonElement> kv : u.getAsJsonObject("settings").entrySet()) setting.add(kv.getKey(), kv.getValue());
            JsonObject answer = new JsonObject();
            answer.addProperty("accessToken", token);
            answer.add("user", strip(u, "password", "settings", "likedItems", "subUsers"));
            answer.add("appSetting", setting);
            return ok("Welcome " + str(u, "name"), answer);
        }
        return envelope(200, false, "Wrong user name or password.", null);
    }

    Reply image(Call c) {
        String name = c.arg(1);
        if (uploads.containsKey(name)) return new Reply(200, "image/png", uploads.get(name));
        if (!imageNames.contains(name)) throw new NotFound("No image " + name + ".");
        try {
            return new Reply(200, "image/png", Files.readAllBytes(dataDir.resolve("image.png")));
        } catch (IOException e) {
            throw new NotFound("No image " + name + ".");
        }
    }

    /** The steps the client runs, items first: paged steps only when something changed after lastSyncDate. */
    Reply syncCheck(Call c) {
        List<String> steps = new ArrayList<>();
        if (!list("items", i -> !bool(i, "isDeleted") && changed(c, i)).isEmpty()) steps.add("items");
        if (!list("items", i -> bool(i, "isDeleted") && changed(c, i)).isEmpty()) steps.add("deletedItems");
        if (!list("customers", k -> changed(c, k)).isEmpty()) steps.add("customers");
        if (!list("lastPrices", p -> changed(c, p)).isEmpty()) steps.add("lastPrices");
        steps.addAll(List.of("categories", "crossReferences", "depositReferences"));
        if (steps.contains("items")) steps.add("inventory");
        steps.addAll(List.of("campaigns", "translations", "userLikedItems"));
        return ok("", toArray(steps));
    }

    Set<String> likesOf(JsonObject user) { return likes.computeIfAbsent(str(user, "id"), k -> new LinkedHashSet<>()); }

    Reply like(Call c, boolean add) {
        JsonObject item = find("items", c.arg(1));
        if (item == null || bool(item, "isDeleted")) throw new NotFound("No item " + c.arg(1) + ".");
        if (add) likesOf(c.user).add(str(item, "id")); else likesOf(c.user).remove(str(item, "id"));
        return ok(add ? "Added to favourites." : "Removed from favourites.", toArray(likesOf(c.user)));
    }

    /** An active campaign of the item (today between its starting and ending date), or null. */
    JsonObject activeCampaign(JsonObject c) {
        String today = LocalDate.now().toString();
        return str(c, "startingDate").substring(0, 10).compareTo(today) <= 0 && str(c, "endingDate").substring(0, 10).compareTo(today) >= 0 ? c : null;
    }

    /** The general (type 3) price of a unit of measure, 0 when it has none. */
    static BigDecimal generalPrice(JsonObject unit) {
        BigDecimal best = null;
        for (JsonElement p : unit.getAsJsonArray("prices"))
            if (p.getAsJsonObject().get("type").getAsInt() == 3 && (best == null || num(p.getAsJsonObject(), "price").compareTo(best) < 0)) best = num(p.getAsJsonObject(), "price");
        return best == null ? BigDecimal.ZERO : best;
    }

    JsonObject itemOut(JsonObject item, JsonObject user) {
        JsonObject o = strip(item, "modifiedDate");
        String id = str(item, "id");
        o.addProperty("hasDeposit", !list("depositReferences", d -> str(d, "itemId").equals(id)).isEmpty());
        o.addProperty("isDeposit", !list("depositReferences", d -> str(d, "depositItemId").equals(id)).isEmpty());
        o.addProperty("isCampaign", String.valueOf(!list("campaigns", k -> str(k, "itemId").equals(id) && activeCampaign(k) != null).isEmpty()));
        o.addProperty("isLiked", likesOf(user).contains(id));
        for (JsonElement u : o.getAsJsonArray("itemUnitOfMeasures")) u.getAsJsonObject().addProperty("price", generalPrice(u.getAsJsonObject()));
        return o;
    }

    JsonArray campaigns() {
        JsonArray out = new JsonArray();
        for (JsonObject k : list("campaigns", k -> activeCampaign(k) != null)) {
            JsonObject item = find("items", str(k, "itemId"));
            if (item == null) continue;
            BigDecimal price = ZERO;
            for (JsonElement u : item.getAsJsonArray("itemUnitOfMeasures"))
                if (str(u.getAsJsonObject(), "code").equals(str(k, "unitOfMeasureCode"))) price = generalPrice(u.getAsJsonObject());
            JsonObject o = k.deepCopy();
            o.addProperty("salesPrice", price);
            o.addProperty("campaignPrice", price.multiply(BigDecimal.valueOf(100 - k.get("discountPercentage").getAsInt()))
                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
            out.add(o);
        }
        return out;
    }

    /** Categories with their sub-categories, itemCount (live items below them) and isHidden (nothing below them). */
    JsonArray categoriesOut(JsonArray categories) {
        JsonArray out = new JsonArray();
        for (JsonElement e : categories) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            JsonArray subs = categoriesOut(o.has("subCategories") ? o.getAsJsonArray("subCategories") : new JsonArray());
            int count = list("items", i -> !bool(i, "isDeleted") && !bool(i, "isHidden") && str(i, "subCategoryId").equals(str(o, "id"))).size();
            for (JsonElement s : subs) count += s.getAsJsonObject().get("itemCount").getAsInt();
            o.add("subCategories", subs);
            o.addProperty("itemCount", count);
            o.addProperty("isHidden", count == 0);
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- customers, documents

    JsonObject customer(Call c) {
        JsonObject k = find("customers", c.arg(1));
        if (k == null) throw new NotFound("No customer " + c.arg(1) + ".");
        return k;
    }

    JsonObject customerOut(JsonObject k) {
        JsonObject o = strip(k, "modifiedDate");
        BigDecimal balance = ZERO;
        for (JsonObject inv : list("invoices", i -> str(i, "customerId").equals(str(k, "id")))) balance = balance.add(header(inv, true).get("remainingAmount").getAsBigDecimal());
        o.addProperty("balance", balance);
        return o;
    }

    Reply lastPrices(Call c) {
        JsonObject k = customer(c);
        if (find("items", c.arg(2)) == null) throw new NotFound("No item " + c.arg(2) + ".");
        List<JsonObject> rows = list("lastPrices", p -> str(p, "customerId").equals(str(k, "id")) && str(p, "itemId").equalsIgnoreCase(c.arg(2)));
        rows.sort(Comparator.comparing((JsonObject p) -> str(p, "date")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject p : rows) out.add(strip(p, "modifiedDate"));
        return ok("", out);
    }

    static String addressLine(JsonObject a) { return str(a, "address") + ", " + str(a, "postCode") + " " + str(a, "city"); }

    /** Sum paid on an invoice by the stored payments. */
    BigDecimal paid(JsonObject invoice) {
        BigDecimal sum = ZERO;
        for (JsonElement p : all("payments"))
            for (JsonElement l : p.getAsJsonObject().getAsJsonArray("paymentLines"))
                if (str(l.getAsJsonObject(), "documentNo").equals(str(invoice, "id")) && num(l.getAsJsonObject(), "documentType").intValue() == invoice.get("type").getAsInt())
                    sum = sum.add(num(l.getAsJsonObject(), "amount"));
        return sum;
    }

    /** An order or invoice as the list calls show it: amounts from its lines (no VAT for EU customers; credit memos, type 3, negative). */
    JsonObject header(JsonObject h, boolean invoice) {
        JsonObject k = find("customers", str(h, "customerId"));
        boolean eu = k != null && bool(k, "isEuCustomer");
        BigDecimal amount = ZERO, vat = ZERO;
        for (JsonElement e : h.getAsJsonArray("salesLines")) {
            JsonObject l = e.getAsJsonObject();
            BigDecimal a = num(l, "unitPrice").multiply(num(l, "quantity")).setScale(2, RoundingMode.HALF_UP);
            amount = amount.add(a);
            if (!eu) vat = vat.add(a.multiply(num(l, "vatPercentage")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
        }
        BigDecimal sign = invoice && h.get("type").getAsInt() == 3 ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        BigDecimal gross = amount.add(vat).multiply(sign);
        BigDecimal remaining = invoice ? gross.subtract(paid(h)) : gross;
        JsonObject o = new JsonObject();
        o.addProperty("id", str(h, "id"));
        o.addProperty("type", h.get("type").getAsInt());
        o.addProperty("postingDate", str(h, "postingDate"));
        o.addProperty("amount", amount.multiply(sign));
        o.addProperty("vatAmount", vat.multiply(sign));
        o.addProperty("grossAmount", gross);
        o.addProperty("discount", ZERO);
        o.addProperty("discountAmount", ZERO);
        o.addProperty("remainingAmount", remaining);
        o.addProperty("customerId", str(h, "customerId"));
        o.addProperty("comment", str(h, "comment"));
        o.addProperty("statusDescriptionKey", invoice ? (remaining.signum() == 0 ? "Closed" : "Open") : str(h, "statusDescriptionKey"));
        o.add("salesLines", new JsonArray());
        o.addProperty("description", str(h, "description"));
        o.addProperty("address", k == null ? "" : addressLine(k));
        JsonObject shipTo = null;
        if (k != null && k.has("shipToAdresses")) for (JsonElement a : k.getAsJsonArray("shipToAdresses"))
            if (!str(h, "shipToAddressCode").isEmpty() && str(a.getAsJsonObject(), "code").equals(str(h, "shipToAddressCode"))) shipTo = a.getAsJsonObject();
        o.addProperty("shipToAddress", shipTo == null ? null : str(shipTo, "name") + ", " + addressLine(shipTo));
        return o;
    }

    JsonArray headers(List<JsonObject> rows, boolean invoice) {
        rows.sort(Comparator.comparing((JsonObject h) -> str(h, "postingDate")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject h : rows) out.add(header(h, invoice));
        return out;
    }

    JsonArray linesOut(JsonObject h) {
        JsonArray out = new JsonArray();
        for (JsonElement e : h.getAsJsonArray("salesLines")) {
            JsonObject l = e.getAsJsonObject(), item = find("items", str(l, "itemId")), o = new JsonObject();
            o.addProperty("id", str(h, "id") + "-" + num(l, "lineNo").intValue());
            o.addProperty("lineNo", num(l, "lineNo").intValue());
            o.addProperty("parentLineNo", num(l, "parentLineNo").intValue());
            o.addProperty("itemId", str(l, "itemId"));
            o.addProperty("itemName", item == null ? str(l, "itemId") : str(item, "name"));
            JsonElement visual = JsonNull.INSTANCE;
            if (item != null) for (JsonElement v : item.getAsJsonArray("itemVisuals")) if (bool(v.getAsJsonObject(), "isMain")) visual = v;
            o.add("itemVisual", visual);
            o.addProperty("unitOfMeasureCode", str(l, "unitOfMeasureCode"));
            o.addProperty("unitPrice", num(l, "unitPrice"));
            o.addProperty("quantity", num(l, "quantity"));
            o.addProperty("amount", num(l, "unitPrice").multiply(num(l, "quantity")).setScale(2, RoundingMode.HALF_UP));
            o.addProperty("vatPercentage", num(l, "vatPercentage"));
            o.addProperty("note", str(l, "note"));
            out.add(o);
        }
        return out;
    }

    JsonObject order(Call c) {
        JsonObject k = customer(c);
        for (JsonObject o : list("orders", o -> str(o, "id").equalsIgnoreCase(c.arg(2)) && str(o, "customerId").equals(str(k, "id")))) return o;
        throw new NotFound("No order " + c.arg(2) + " of customer " + str(k, "id") + ".");
    }

    JsonObject invoice(Call c) {
        JsonObject k = customer(c);
        for (JsonObject i : list("invoices", i -> str(i, "id").equalsIgnoreCase(c.arg(2)) && str(i, "customerId").equals(str(k, "id"))
                && (c.q("type").isEmpty() || i.get("type").getAsInt() == Integer.parseInt(c.q("type"))))) return i;
        throw new NotFound("No invoice " + c.arg(2) + " of customer " + str(k, "id") + ".");
    }

    Reply invoices(Call c) {
        JsonObject k = customer(c);
        String status = c.q("status");
        if (!status.equals("1") && !status.equals("2")) return fail(400, "status must be 1 (open) or 2 (closed).");
        List<JsonObject> rows = list("invoices", i -> str(i, "customerId").equals(str(k, "id"))
                && (header(i, true).get("remainingAmount").getAsBigDecimal().signum() == 0) == status.equals("2"));
        return ok("", headers(rows, true));
    }

    Reply sendMail(Call c) {
        JsonObject inv = invoice(c), k = customer(c);
        String to = "";
        for (JsonElement a : k.getAsJsonArray("shipToAdresses")) if (to.isEmpty()) to = str(a.getAsJsonObject(), "mail");
        if (to.isEmpty()) return fail(400, "Customer " + str(k, "id") + " has no e-mail address.");
        JsonObject mail = new JsonObject();
        mail.addProperty("documentNo", str(inv, "id"));
        mail.addProperty("to", to);
        mail.addProperty("sentBy", str(c.user, "id"));
        mail.addProperty("date", now());
        mails.add(mail);
        return ok("Invoice " + str(inv, "id") + " was sent to " + to + ".", mail);
    }

    Reply pdf(Call c) throws IOException {
        JsonObject inv = invoice(c);
        if (str(inv, "pdf").isEmpty()) throw new NotFound("Invoice " + str(inv, "id") + " has no PDF.");
        return new Reply(200, "application/pdf", Files.readAllBytes(dataDir.resolve(str(inv, "pdf"))));
    }

    // ---------------------------------------------------------------- orders, payments, contact, upload

    Reply postOrder(Call c) {
        JsonObject body = c.json();
        JsonObject k = find("customers", str(body, "customerId"));
        if (k == null) return fail(400, "No customer " + str(body, "customerId") + ".");
        if (bool(k, "isDeleted")) return fail(400, "Customer " + str(k, "id") + " is inactive.");
        if (str(body, "id").isEmpty() || !body.has("salesLines") || body.getAsJsonArray("salesLines").size() == 0) return fail(400, "An order needs an id and lines.");
        for (JsonElement l : body.getAsJsonArray("salesLines")) {
            JsonObject item = find("items", str(l.getAsJsonObject(), "itemId"));
            if (item == null || bool(item, "isDeleted")) return fail(400, "No item " + str(l.getAsJsonObject(), "itemId") + ".");
            if (num(l.getAsJsonObject(), "quantity").signum() == 0) return fail(400, "Line " + str(l.getAsJsonObject(), "lineNo") + " has no quantity.");
        }
        JsonObject existing = find("orders", str(body, "id"));  // a resent order is not stored twice
        if (existing != null) return ok(str(existing, "description"), header(existing, false));
        JsonObject order = body.deepCopy();
        if (!order.has("type") || order.get("type").isJsonNull()) order.addProperty("type", 1);
        order.addProperty("userId", str(c.user, "id"));
        order.addProperty("postingDate", now());
        order.addProperty("description", "SO-" + (24001 + all("orders").size()));
        order.addProperty("statusDescriptionKey", "OrderSent");
        all("orders").add(order);
        return ok(str(order, "description"), header(order, false));
    }

    Reply postPayment(Call c) {
        JsonObject k = customer(c), body = c.json();
        String printType = c.q("printType");
        if (!printType.equals("0") && !printType.equals("1")) return fail(400, "printType must be 0 (HTML) or 1 (Zebra).");
        if (!body.has("paymentLines") || body.getAsJsonArray("paymentLines").size() == 0) return fail(400, "A payment needs lines.");
        BigDecimal total = ZERO;
        JsonArray lines = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("paymentLines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject inv = null;
            for (JsonObject i : list("invoices", i -> str(i, "id").equals(str(l, "documentNo")) && str(i, "customerId").equals(str(k, "id"))
                    && i.get("type").getAsInt() == num(l, "documentType").intValue())) inv = i;
            if (inv == null) return fail(400, "No invoice " + str(l, "documentNo") + " of customer " + str(k, "id") + ".");
            BigDecimal remaining = header(inv, true).get("remainingAmount").getAsBigDecimal(), amount = num(l, "amount");
            if (amount.signum() != 0 && (amount.signum() != remaining.signum() || amount.abs().compareTo(remaining.abs()) > 0))
                return fail(400, "The amount " + amount + " does not fit the remaining " + remaining + " of " + str(inv, "id") + ".");
            total = total.add(amount);
            lines.add(pick(l, "documentType", "documentNo", "amount"));
        }
        if (total.signum() < 0) return fail(400, "The payment total can not be negative.");
        int id = 701;
        for (JsonElement p : all("payments")) id = Math.max(id, p.getAsJsonObject().get("id").getAsInt() + 1);
        JsonObject payment = new JsonObject();
        payment.addProperty("id", id);
        payment.addProperty("customerId", str(k, "id"));
        payment.addProperty("userId", str(c.user, "id"));
        payment.addProperty("postingDate", str(body, "postingDate").isEmpty() ? now() : LocalDateTime.parse(str(body, "postingDate"), ISO).format(ISO));
        payment.add("paymentLines", lines);
        all("payments").add(payment);
        k.addProperty("modifiedDate", LocalDateTime.now(ZoneOffset.UTC).format(ISO));   // its balance changed (modifiedDate is UTC)
        return ok("Payment " + id + " was saved.", new JsonPrimitive(document(payment, printType)));
    }

    JsonObject payment(Call c) {
        JsonObject k = customer(c);
        for (JsonObject p : list("payments", p -> str(p, "id").equals(c.arg(2)) && str(p, "customerId").equals(str(k, "id")))) return p;
        throw new NotFound("No payment " + c.arg(2) + " of customer " + str(k, "id") + ".");
    }

    JsonArray paymentsOut(List<JsonObject> rows) {
        rows.sort(Comparator.comparing((JsonObject p) -> p.get("id").getAsInt()).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject p : rows) out.add(pick(p, "id", "customerId", "postingDate", "paymentLines"));
        return out;
    }

    /** The payment's receipt: HTML for print type 0, ZPL for the Zebra printer (print type 1). */
    String document(JsonObject p, String printType) {
        JsonObject k = find("customers", str(p, "customerId")), user = find("users", str(p, "userId"));
        String currency = str(seed.getAsJsonObject("appSetting"), "applicationCurrency");
        BigDecimal total = ZERO;
        StringBuilder rows = new StringBuilder();
        int y = 250;
        for (JsonElement e : p.getAsJsonArray("paymentLines")) {
            JsonObject l = e.getAsJsonObject();
            total = total.add(num(l, "amount"));
            if (printType.equals("1")) rows.append("^FO30,").append(y += 40).append("^A0N,28,28^FD").append(str(l, "documentNo")).append("^FS^FO400,").append(y)
                    .append("^A0N,28,28^FD").append(num(l, "amount").setScale(2, RoundingMode.HALF_UP)).append(' ').append(currency).append("^FS\n");
            else rows.append("<tr><td>").append(str(l, "documentNo")).append("</td><td align=\"right\">")
                    .append(num(l, "amount").setScale(2, RoundingMode.HALF_UP)).append(' ').append(currency).append("</td></tr>");
        }
        String title = "Payment receipt " + str(p, "id"), name = k == null ? str(p, "customerId") : str(k, "name");
        String address = k == null ? "" : addressLine(k), by = user == null ? "" : str(user, "name"), date = str(p, "postingDate").replace('T', ' ');
        if (printType.equals("1"))
            return "^XA^CI28^LL" + (y + 200) + "\n^FO30,30^A0N,40,40^FD" + title + "^FS\n^FO30,90^A0N,28,28^FD" + name + "^FS\n^FO30,130^A0N,28,28^FD" + address
                    + "^FS\n^FO30,170^A0N,28,28^FD" + date + "^FS\n^FO30,230^GB540,2,2^FS\n" + rows + "^FO30," + (y + 60) + "^A0N,32,32^FDTotal: "
                    + total.setScale(2, RoundingMode.HALF_UP) + " " + currency + "^FS\n^FO30," + (y + 110) + "^A0N,24,24^FD" + by + "^FS\n^XZ";
        return "<html><head><meta charset=\"utf-8\"></head><body><h2>" + title + "</h2><p>" + name + "<br>" + address + "<br>" + date
                + "</p><table width=\"100%\"><tr><th align=\"left\">Document</th><th align=\"right\">Amount</th></tr>" + rows
                + "</table><p><b>Total: " + total.setScale(2, RoundingMode.HALF_UP) + " " + currency + "</b></p><p>" + by + "</p></body></html>";
    }

    Reply contact(Call c) {
        JsonObject body = c.json();
        if (str(body, "email").trim().isEmpty() || str(body, "message").trim().isEmpty()) return fail(400, "Please give your e-mail address and a message.");
        body.addProperty("userId", str(c.user, "id"));
        body.addProperty("date", now());
        contacts.add(body);
        return ok("Thank you" + (str(body, "name").isEmpty() ? "" : ", " + str(body, "name")) + ". Your message was received.", new JsonPrimitive(contacts.size()));
    }

    /** multipart/form-data with the file in part "File" (and field "optype"); answers the URL the file is served at. */
    Reply upload(Call c) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(c.contentType == null ? "" : c.contentType);
        if (!b.find()) return fail(400, "Send multipart/form-data.");
        String body = new String(c.body, StandardCharsets.ISO_8859_1), name = null, optype = "";
        byte[] file = null;
        for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), value = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            Matcher field = Pattern.compile("name=\"([^\"]*)\"(?:;\\s*filename=\"([^\"]*)\")?").matcher(head);
            if (!field.find()) continue;
            if (field.group(1).equals("File") && field.group(2) != null) {
                name = Paths.get(field.group(2)).getFileName().toString();
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (field.group(1).equals("optype")) optype = value;
        }
        if (file == null || file.length == 0) return fail(400, "No file in part \"File\".");
        uploads.put(name, file);
        JsonObject answer = new JsonObject();
        answer.addProperty("url", "http://" + c.host + "/api/images/" + name);
        answer.addProperty("optype", optype);
        return ok("File " + name + " was received.", answer);
    }

    /** What the app sent, for tests: "orders", "payments", "contacts", "mails", "uploads" (names). */
    public String recorded(String what) {
        switch (what) {
            case "contacts": return toArray(contacts).toString();
            case "mails": return toArray(mails).toString();
            case "uploads": return toArray(uploads.keySet()).toString();
            default: return all(what).toString();
        }
    }
}
