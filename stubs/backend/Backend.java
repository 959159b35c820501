package backend;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A stand-in for the company's REST backend, which can't be had here. A small HTTP server on a
 * localhost port: an in-memory store of collections (JSON arrays of rows) seeded from the plain
 * data files in stubs/backend/data, and a route table (stubs/backend/routes.txt) that maps each
 * path the app calls to an operation on one collection and the shape of the reply:
 * <pre>METHOD  path/{VAR}  op  collection  reply</pre>
 * Ops: find (rows whose fields equal the path variables, query values and posted scalar fields
 * that the rows have; DT_FROM/DT_TO bound the row's date), save (stores the posted rows, stamped
 * DT_TRANS/YN_TRANS, and the asking customer on a row that names none, replacing rows of the same
 * key; LIST=F saves the posted object's list F), delete (removes the posted rows' keys),
 * check (tells per posted row whether it is stored: TEMP0 "Y"), status (saves the posted
 * instructions, READY ones now in inspection, B, and replies those in inspection), otherTrans
 * (saves the sent inspection and closes its instructions), update (the rows that the path
 * variables find take the last column's fields, $V being path variable V), discard (saves the
 * sent UIDs as the bill's lines with their products from the FROM collection), lookup (the rows of each posted row;
 * one not held comes back marked, or with the last column's fields), and the few jobs of their
 * own: login, version, db, convert, newUids, upload, sms, rtEnterList (the RT bills delivered to
 * the asking shop, as it enters them), waybillReturn (the return status of the sent waybills'
 * lines; a waybill not held is not applied), transCount (per asked business the asking customer's
 * bills sent in the dates, from the collection the last column names for it), styleTags (the
 * searched styles, each with the count of its tags in the FROM collection), stock (each shop's stock of the posted
 * products), uidProduct (the product, last column FROM, of a stored UID), uidOf (the stored UID
 * whose tag begins with the posted 24-character code), authentic (per posted product, whether
 * its first code is a stored UID of that style, colour and size; the reply names that code), download (the posted headers as stored, with
 * their groups already sent from the FROM collection, matched by the BY field), stockMove (stores a
 * shop's posted move between its warehouses as a move bill), labelRequest (saves a label request
 * bill as its list and detail show it: type text, quantity, first product, a detail line a code),
 * labelResponses (the label requests held and those sent, per product the quantity and the codes to
 * inspect: a line's code, else as many of the product's stored codes as it asks for; one answered
 * before with the tags sent for it), labelOverview, labelTargets, labelSend (label orders: per product its tags and how many are sent;
 * one order's tags to take; the taken tags sent). Replies: rows, rows? (null for none, which
 * is no failure), row (404 with the message when nothing is found), results (rows with INFO the
 * per-row result), result, applied (rows wrapped as ApplyBill), text:FIELD, status, none;
 * apply(X) wraps X as {YN_APPLY, DS_MSG, INFO}; blank(X) is apply(X) with a blank DS_MSG (" ") on
 * success, as the WMS box services answer; found(X) is X, or 204 No Content when nothing is found.
 * A last-column field INFO.F is set on the saved row's INFO ($INFO.F reads it); F=@qty sets F to the count of the saved
 * row's codes (as the sales list totals a sent sale).
 * F=@customer sets F to the asking customer (the CD_CUSTOMER header), as an RT delivery's sending shop
 * (in a find: only the asking customer's rows);
 * F=@new numbers a row that has no F yet (a new bill).
 * Database downloads are SQLite files built from data/db/NAME.json ({"TABLE": [rows]}): each table it names is created with its schema in the
 * app's src/main/resources/db/master.sql (else from its rows' fields), even when it has no rows;
 * they need android.database.sqlite (Robolectric).
 */
public class Backend {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Map<String, JsonArray> store = new LinkedHashMap<>();
    private final List<String[]> routes = new ArrayList<>();
    private final File dataDir;
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 100000000L);
    private HttpServer server;

    public Backend(File dir) throws IOException {
        this.dataDir = new File(dir, "data");
        for (String line : Files.readAllLines(new File(dir, "routes.txt").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) routes.add(line.split("\\s+"));
        }
        File[] files = dataDir.listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) for (File f : files) {
            store.put(f.getName().replace(".json", ""), JsonParser.parseString(read(f)).getAsJsonArray());
        }
    }

    /** A data file's text, with @TODAY standing for today's date (yyyyMMdd). */
    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                .replace("@TODAY", new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    /** Starts on the given port of this machine (0: any free port) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public JsonArray collection(String name) {
        return store.computeIfAbsent(name, k -> new JsonArray());
    }

    /**
     * Starts the stand-in of stubs/backend (from the project directory) on a free port and points
     * the app at it: the app's base URL setting is the system property usung.baseUrl.
     */
    public static Backend startForApp() throws IOException {
        Backend backend = new Backend(new File("stubs/backend"));
        System.setProperty("usung.baseUrl", backend.start(0));
        return backend;
    }

    /** java backend.Backend [port]: serves stubs/backend until killed. */
    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(new File("stubs/backend"));
        System.out.println(backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080));
    }

    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            Map<String, String> vars = new LinkedHashMap<>();
            String[] route = match(ex.getRequestMethod(), path, vars);
            if (route == null) {
                send(ex, 404, "text/plain", ("없는 주소입니다: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                vars.put(decode(p[0]), p.length > 1 ? decode(p[1]) : "");
            }
            byte[] raw = readAll(ex.getRequestBody());
            JsonElement body = JsonNull.INSTANCE;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (raw.length > 0 && (type == null || !type.startsWith("multipart"))) {
                body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            }
            synchronized (this) {
                operate(ex, route, vars, body, raw);
            }
        } catch (Throwable e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String[] match(String method, String path, Map<String, String> vars) {
        String[] parts = path.split("/");
        String[] best = null;
        int bestLiterals = -1;
        for (String[] route : routes) {
            if (!route[0].equals(method)) continue;
            String[] pattern = route[1].split("/");
            if (pattern.length != parts.length) continue;
            int literals = 0;
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) {
                if (pattern[i].startsWith("{")) continue;
                ok = pattern[i].equals(parts[i]);
                literals++;
            }
            if (ok && literals > bestLiterals) {
                best = route;
                bestLiterals = literals;
            }
        }
        if (best != null) {
            String[] pattern = best[1].split("/");
            for (int i = 0; i < parts.length; i++) {
                if (pattern[i].startsWith("{")) vars.put(pattern[i].replaceAll("[{}]", ""), decode(parts[i]));
            }
        }
        return best;
    }

    private void operate(HttpExchange ex, String[] route, Map<String, String> vars, JsonElement body, byte[] raw) throws IOException {
        String op = route[2], coll = route[3], reply = route[4];
        Map<String, String> extra = new LinkedHashMap<>();
        if (route.length > 5) for (String kv : route[5].split(",")) extra.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
        String serial = ex.getRequestHeaders().getFirst("CD_SERIALNUM");
        if (serial != null) vars.putIfAbsent("CD_DEVICE_SERIAL", serial);
        JsonArray rows;
        String msg = "정상 처리되었습니다.";
        boolean ok = true;
        switch (op) {
            case "find":
                if (body.isJsonObject()) for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) vars.put(e.getKey(), e.getValue().getAsString());
                }
                if (body.isJsonPrimitive()) vars.put(extra.getOrDefault("BODY", "CD_UID"), body.getAsString());
                for (Map.Entry<String, String> x : extra.entrySet()) vars.put(x.getKey(), x.getValue().equals("@customer") ? ex.getRequestHeaders().getFirst("CD_CUSTOMER") : x.getValue());
                rows = find(coll, vars);
                break;
            case "save": {
                // LIST=F: the rows to save are the posted object's list F
                JsonElement saved = extra.containsKey("LIST") ? body.getAsJsonObject().get(extra.remove("LIST")) : body;
                rows = save(coll, saved.isJsonNull() ? items(GSON.toJsonTree(vars)) : items(saved), vars, extra, ex);
                break;
            }
            case "status":
                // other in/out instructions: READY starts the inspection (B); the reply holds the
                // posted bills that are in inspection
                JsonArray posted = items(body);
                for (JsonElement e : posted) {
                    if ("READY".equals(str(e.getAsJsonObject(), "RESULT_ST"))) e.getAsJsonObject().addProperty("RESULT_ST", "B");
                }
                rows = new JsonArray();
                for (JsonElement e : save(coll, posted, vars, extra, ex)) {
                    if ("B".equals(str(e.getAsJsonObject(), "RESULT_ST"))) rows.add(e);
                }
                break;
            case "otherTrans": {
                // the sent inspection closes (C) the instructions in inspection of its type and customer, which
                // take its box number and, on each product line, the sent codes that are UIDs (UIDS) of its
                // product, up to its quantity
                rows = save(coll, items(body), vars, new LinkedHashMap<>(), ex);
                JsonObject sent = rows.get(0).getAsJsonObject();
                List<String> codes = new ArrayList<>();
                for (JsonElement c : sent.getAsJsonArray("INFO")) codes.add(c.getAsString());
                for (JsonElement e : collection(extra.get("FROM"))) {
                    JsonObject order = e.getAsJsonObject();
                    if ("B".equals(str(order, "RESULT_ST")) && str(order, "INOUT_TCD").equals(str(sent, "TEMP0"))
                            && str(order, "CD_CUSTOMER").equals(str(sent, "CD_CUSTOMER"))) {
                        order.addProperty("RESULT_ST", "C");
                        order.addProperty("CD_BILL", str(sent, "CD_BILL"));
                        for (JsonElement p : order.getAsJsonObject("DET").getAsJsonArray("PRODUCTS")) {
                            JsonObject line = p.getAsJsonObject(), info = line.getAsJsonObject("INFO");
                            JsonArray taken = new JsonArray();
                            for (String code : new ArrayList<>(codes)) {
                                JsonObject uid = findKey(collection(extra.get("UIDS")), obj("CD_UID", code));
                                if (uid != null && taken.size() < info.get("QT_TARGET").getAsInt()
                                        && where(uid, "CD_STYLE", "CD_COLOR", "CD_SIZE").equals(where(line, "CD_STYLE", "CD_COLOR", "CD_SIZE")) && codes.remove(code)) taken.add(code);
                            }
                            info.add("CODES", taken);
                            info.addProperty("QTY", taken.size());
                        }
                    }
                }
                break;
            }
            case "delete":
                rows = delete(coll, body.isJsonNull() ? items(GSON.toJsonTree(vars)) : items(body), vars);
                break;
            case "discard": {
                // the sent UIDs are stored as the bill's lines (QT, DS_PRODUCT): each UID, its TID and
                // its product in the FROM collection
                JsonObject discard = body.getAsJsonObject();
                JsonArray lines = new JsonArray();
                List<String> styles = new ArrayList<>();
                for (JsonElement e : discard.getAsJsonArray("INFO")) {
                    JsonObject sent = e.getAsJsonObject(), line = obj("CD_RFIDUID", str(sent, "CD_UID"));
                    JsonObject stored = findKey(collection(extra.get("FROM")), obj("CD_UID", str(sent, "CD_UID")));
                    line.addProperty("DS_RFIDTID", str(sent, "INFO"));
                    for (String k : new String[]{"CD_STYLE", "DS_DEGREE", "CD_COLOR", "CD_SIZE"}) line.addProperty(k, stored == null ? "" : str(stored, k));
                    if (!styles.contains(str(line, "CD_STYLE"))) styles.add(str(line, "CD_STYLE"));
                    lines.add(line);
                }
                discard.add("INFO", lines);
                discard.addProperty("QT", lines.size());
                discard.addProperty("DS_PRODUCT", String.join(", ", styles));
                Map<String, String> stamp = new LinkedHashMap<>(extra);
                stamp.remove("FROM");
                rows = save(coll, items(discard), vars, stamp, ex);
                break;
            }
            case "update": {
                // the rows that the other path variables find take the last column's fields ($V: path variable V)
                Map<String, String> matching = new LinkedHashMap<>(vars);
                matching.keySet().removeAll(extra.keySet());
                rows = find(coll, matching);
                for (JsonElement e : rows) for (Map.Entry<String, String> x : extra.entrySet()) {
                    e.getAsJsonObject().addProperty(x.getKey(), x.getValue().startsWith("$") ? vars.get(x.getValue().substring(1)) : x.getValue());
                }
                break;
            }
            case "check":
                rows = check(coll, items(body));
                break;
            case "lookup":
                rows = new JsonArray();
                for (JsonElement item : items(body)) {
                    Map<String, String> where = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : item.getAsJsonObject().entrySet()) {
                        if (e.getValue().isJsonPrimitive()) where.put(e.getKey(), e.getValue().getAsString());
                    }
                    JsonArray found = find(coll, where);
                    if (found.size() == 0 && extra.isEmpty()) found.add(mark(item.getAsJsonObject().deepCopy(), false, "등록되지 않은 상품입니다."));
                    else if (found.size() == 0) found.add(fill(item.getAsJsonObject().deepCopy(), extra));
                    rows.addAll(found);
                }
                break;
            case "stock":
                rows = stock(coll, items(body), "T".equals(vars.get("YN_OWN")) ? ex.getRequestHeaders().getFirst("CD_CUSTOMER") : null);
                break;
            case "labelRequest": {
                // a label request is kept as its list and detail show it: the type as text, the
                // quantity, the first product, and a detail line a code (a line without codes: its quantity)
                for (JsonElement e : items(body)) {
                    JsonObject bill = e.getAsJsonObject();
                    JsonArray lines = new JsonArray();
                    int total = 0;
                    for (JsonElement d : bill.getAsJsonArray("INFO")) {
                        JsonObject doc = d.getAsJsonObject(), info = doc.getAsJsonObject("INFO");
                        JsonArray codes = info.has("CODES") ? info.getAsJsonArray("CODES") : new JsonArray();
                        int qty = info.get("QTY").getAsInt();
                        total += qty;
                        for (int i = 0; i < Math.max(1, codes.size()); i++) {
                            JsonObject line = new JsonObject();
                            for (String k : new String[]{"CD_STYLE", "DS_DEGREE", "CD_COLOR", "CD_SIZE", "TEMP0", "TEMP1"}) line.addProperty(k, str(doc, k));
                            line.addProperty("QT_REQUEST", codes.size() == 0 ? qty : 1);
                            if (codes.size() > 0) {
                                line.addProperty("CD_RFIDUID", str(codes.get(i).getAsJsonObject(), "CD_UID"));
                                line.addProperty("DS_RFIDTID", str(codes.get(i).getAsJsonObject(), "INFO"));
                            }
                            lines.add(line);
                        }
                    }
                    String tp = str(bill, "TP_BILL");
                    bill.addProperty("TP_REQUEST", tp.equals("A") ? "분실" : tp.equals("B") ? "불량" : "수출");
                    bill.addProperty("QTY", total);
                    bill.addProperty("DS_PRODUCT", lines.size() == 0 ? "" : String.join("-", str(lines.get(0).getAsJsonObject(), "CD_STYLE"),
                            str(lines.get(0).getAsJsonObject(), "CD_COLOR"), str(lines.get(0).getAsJsonObject(), "CD_SIZE")));
                    bill.add("INFO", lines);
                }
                rows = save(coll, items(body), vars, extra, ex);
                break;
            }
            case "labelResponses": {
                // the label requests to answer: those held, and the sent requests (FROM) with per
                // product their quantity and as the tags to inspect their codes, or for a line by
                // quantity as many of the product's stored codes (UIDS) as it asks for; a request
                // answered before (SENT) comes back with the tags sent for it
                rows = new JsonArray();
                for (JsonElement e : find(coll, vars)) rows.add(e.deepCopy());
                for (JsonElement e : find(extra.get("FROM"), vars)) {
                    JsonObject sent = e.getAsJsonObject(), bill = new JsonObject();
                    for (String k : new String[]{"DT_REQUEST", "CD_REQUESTBILL", "TP_REQUEST"}) bill.addProperty(k, str(sent, k));
                    Map<String, JsonObject> products = new LinkedHashMap<>();
                    for (JsonElement l : sent.getAsJsonArray("INFO")) {
                        JsonObject line = l.getAsJsonObject();
                        JsonObject product = products.computeIfAbsent(where(line, "CD_STYLE", "DS_DEGREE", "CD_COLOR", "CD_SIZE").toString(), k -> {
                            JsonObject p = new JsonObject(), uids = new JsonObject();
                            for (String f : new String[]{"CD_STYLE", "DS_DEGREE", "CD_COLOR", "CD_SIZE"}) p.addProperty(f, str(line, f));
                            p.addProperty("QTY", 0);
                            uids.add("TARGET_UIDS", new JsonArray());
                            uids.add("INSPECT_UIDS", new JsonArray());
                            p.add("INFO", uids);
                            return p;
                        });
                        product.addProperty("QTY", product.get("QTY").getAsInt() + line.get("QT_REQUEST").getAsInt());
                        JsonArray targets = product.getAsJsonObject("INFO").getAsJsonArray("TARGET_UIDS");
                        if (line.has("CD_RFIDUID")) targets.add(str(line, "CD_RFIDUID"));
                        else {
                            int issued = 0;
                            for (JsonElement u : find(extra.get("UIDS"), where(line, "CD_STYLE", "CD_COLOR", "CD_SIZE"))) {
                                JsonElement code = u.getAsJsonObject().get("CD_UID");
                                if (issued < line.get("QT_REQUEST").getAsInt() && !targets.contains(code)) {
                                    targets.add(code);
                                    issued++;
                                }
                            }
                        }
                    }
                    JsonArray lines = new JsonArray();
                    products.values().forEach(lines::add);
                    bill.add("INFO", lines);
                    rows.add(bill);
                }
                for (JsonElement e : rows) {
                    JsonObject answered = findKey(collection(extra.get("SENT")), e.getAsJsonObject());
                    if (answered != null) for (JsonElement l : e.getAsJsonObject().getAsJsonArray("INFO")) {
                        Map<String, String> product = where(l.getAsJsonObject(), "CD_STYLE", "DS_DEGREE", "CD_COLOR", "CD_SIZE");
                        for (JsonElement a : answered.getAsJsonArray("INFO")) {
                            if (where(a.getAsJsonObject(), "CD_STYLE", "DS_DEGREE", "CD_COLOR", "CD_SIZE").equals(product)) {
                                l.getAsJsonObject().getAsJsonObject("INFO").add("INSPECT_UIDS", a.getAsJsonObject().getAsJsonObject("INFO").get("INSPECT_UIDS"));
                            }
                        }
                    }
                }
                if (rows.size() == 0) {
                    ok = false;
                    msg = "데이터가 없습니다.";
                }
                break;
            }
            case "styleTags":
                // the styles of the posted style code, each with QTY the count of its tags stored
                // in the FROM collection
                rows = new JsonArray();
                for (JsonElement e : find(coll, where(body.getAsJsonObject(), "CD_STYLE"))) {
                    JsonObject style = e.getAsJsonObject().deepCopy();
                    style.addProperty("QTY", find(extra.get("FROM"), where(style, "CD_STYLE")).size());
                    rows.add(style);
                }
                break;
            case "authentic":
                rows = new JsonArray();
                for (JsonElement e : items(body)) {
                    JsonObject product = e.getAsJsonObject();
                    // the tag read is the product's first code (the app keeps the reader's TID in INFO)
                    JsonArray codes = product.has("mCodes") && product.get("mCodes").isJsonArray() ? product.getAsJsonArray("mCodes") : new JsonArray();
                    String code = codes.size() > 0 ? codes.get(0).getAsString() : "";
                    JsonObject stored = code.isEmpty() ? null : findKey(collection(coll), obj("CD_UID", code));
                    boolean genuine = stored != null;
                    for (String[] k : new String[][]{{"style", "CD_STYLE"}, {"color", "CD_COLOR"}, {"size", "CD_SIZE"}}) {
                        if (genuine && !str(product, k[0]).isEmpty()) genuine = str(product, k[0]).equals(str(stored, k[1]));
                    }
                    JsonObject uid = obj("CD_UID", code);
                    uid.add("INFO", result(genuine, genuine ? "정품입니다." : "등록되지 않은 RFID 코드입니다."));
                    rows.add(uid);
                }
                break;
            case "rtEnterList":
                // the RT bills delivered (YN_TRANS Y) from the shop to the asking shop; to the
                // receiving shop YN_TRANS tells whether it has entered them (YN_ENTER), and each
                // product's INFO lists the UIDs delivered (the delivery's read codes, which are not
                // the receiving shop's reads)
                vars.putAll(extra);
                rows = new JsonArray();
                for (JsonElement e : find(coll, vars)) {
                    JsonObject bill = e.getAsJsonObject().deepCopy();
                    if (bill.has("CD_TSHOP") && !str(bill, "CD_TSHOP").equals(ex.getRequestHeaders().getFirst("CD_CUSTOMER"))) continue;
                    bill.addProperty("YN_TRANS", "Y".equals(str(bill, "YN_ENTER")) ? "Y" : "N");
                    if (bill.has("PRODUCTS")) for (JsonElement p : bill.getAsJsonArray("PRODUCTS")) {
                        JsonObject product = p.getAsJsonObject();
                        if (product.has("INFO") && product.get("INFO").isJsonArray() || !product.has("mCodes")) continue;
                        JsonArray uids = new JsonArray();
                        for (JsonElement code : product.remove("mCodes").getAsJsonArray()) uids.add(obj("CD_UID", code.getAsString()));
                        product.add("INFO", uids);
                    }
                    rows.add(bill);
                }
                break;
            case "waybillReturn":
                // a waybill's return (TP_BILL RETURN) or its cancel sets the return status of the
                // waybill's lines that the inquiry lists (DT_DELIVERY and NO_WAYBILL the sent bill's);
                // a waybill not held is not applied (TEMP0 the reason)
                rows = items(body);
                for (JsonElement e : rows) {
                    JsonObject sent = e.getAsJsonObject();
                    boolean held = false;
                    for (JsonElement line : collection(coll)) {
                        JsonObject waybill = line.getAsJsonObject();
                        if (str(waybill, "DT_DELIVERY").equals(str(sent, "DT_BILL")) && str(waybill, "NO_WAYBILL").equals(str(sent, "CD_BILL"))) {
                            waybill.addProperty("TP_RETURN_STATUS", "RETURN".equals(str(sent, "TP_BILL")) ? "Y" : "N");
                            held = true;
                        }
                    }
                    if (!held) {
                        sent.addProperty("TEMP0", "없는 운송장입니다.");
                        ok = false;
                        msg = "처리되지 않은 운송장이 있습니다.";
                    }
                }
                break;
            case "transCount":
                // per asked business (businessNames, a JSON array) how many of its bills the asking
                // customer sent in the dates, from the collection the last column names for it
                rows = new JsonArray();
                vars.put("YN_TRANS", "Y");
                vars.put("CD_CUSTOMER", ex.getRequestHeaders().getFirst("CD_CUSTOMER"));
                for (JsonElement name : JsonParser.parseString(vars.get("businessNames")).getAsJsonArray()) {
                    JsonObject business = obj("CD_BUSINESS", name.getAsString()), qty = new JsonObject();
                    qty.addProperty("QTY", extra.containsKey(name.getAsString()) ? find(extra.get(name.getAsString()), vars).size() : 0);
                    business.add("INFO", qty);
                    rows.add(business);
                }
                break;
            case "uidOf":
                rows = new JsonArray();
                for (JsonElement e : collection(coll)) {
                    if (body.isJsonPrimitive() && str(e.getAsJsonObject(), "CD_UID").startsWith(body.getAsString())) rows.add(e);
                }
                break;
            case "uidProduct":
                rows = new JsonArray();
                JsonObject uid = findKey(collection(coll), obj("CD_UID", vars.get("CD_UID")));
                if (uid != null) for (JsonElement e : find(extra.get("FROM"), where(uid, "CD_STYLE", "CD_COLOR", "CD_SIZE"))) {
                    JsonObject product = e.getAsJsonObject().deepCopy();
                    product.add("INFO", uid);
                    rows.add(product);
                }
                break;
            case "download":
                // the posted headers as stored (downloadInfo) with the groups of them already sent
                // (masters, from the FROM collection), matched by the BY field
                JsonObject download = new JsonObject();
                JsonArray infos = new JsonArray(), masters = new JsonArray();
                for (JsonElement e : items(body)) {
                    Map<String, String> by = where(e.getAsJsonObject(), extra.get("BY"));
                    infos.addAll(find(coll, by));
                    masters.addAll(find(extra.get("FROM"), by));
                }
                download.add("downloadInfo", infos);
                download.add("masters", masters);
                rows = new JsonArray();
                rows.add(download);
                break;
            case "labelOverview":
                rows = labelOverview(coll, JsonParser.parseString(vars.get("DS_SEARCH")).getAsString(), vars.get("DT_ORDER"));
                break;
            case "labelTargets":
                rows = labelTargets(coll, body.getAsJsonObject());
                break;
            case "labelSend":
                rows = new JsonArray();
                for (JsonElement e : items(body)) rows.add(labelSend(coll, e.getAsJsonObject()));
                break;
            case "job":
                JsonObject job = new JsonObject();
                job.addProperty("JobId", String.valueOf(sequence.incrementAndGet()));
                job.addProperty("Status", "DONE");
                job.addProperty("Progress", 100);
                job.add("STYLES", body);
                collection(coll).add(job);
                rows = new JsonArray();
                rows.add(job);
                break;
            case "login":
                login(ex, body.getAsJsonObject());
                return;
            case "version":
                version(ex, coll);
                return;
            case "db":
                JsonObject ofJob = vars.containsKey("JobId") ? findKey(collection("jobs"), obj("JobId", vars.get("JobId"))) : null;
                db(ex, coll, styles(vars.get("CD_STYLES"), ofJob != null ? ofJob.get("STYLES") : body));
                return;
            case "convert":
                rows = convert(coll, items(body));
                break;
            case "newUids":
                rows = newUids(coll, vars);
                break;
            case "upload":
                JsonObject upload = new JsonObject();
                upload.addProperty("DT_UPLOAD", now());
                upload.addProperty("QT_BYTES", raw.length);
                upload.addProperty("CD_USER", ex.getRequestHeaders().getFirst("CD_USER"));
                collection(coll).add(upload);
                rows = new JsonArray();
                rows.add(upload);
                msg = "업로드 완료 (" + raw.length + " bytes)";
                break;
            case "sms":
                JsonObject res = new JsonObject();
                Map<String, String> where = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) where.put(e.getKey(), e.getValue().getAsString());
                JsonArray found = find(coll, where);
                res.addProperty("code", "00");
                res.addProperty("message", "SUCCESS");
                res.add("detail", found);
                json(ex, 200, res);
                return;
            case "stockMove":
                moveStock(coll, body.getAsJsonObject());
                rows = items(body);
                break;
            default:
                throw new IllegalStateException("unknown op " + op);
        }
        if (reply.startsWith("found(")) {
            if (rows.size() == 0) {
                send(ex, 204, "text/plain", new byte[0]);
                return;
            }
            reply = reply.substring(6, reply.length() - 1);
        }
        if (rows.size() == 0 && !reply.endsWith("?)") && (op.equals("find") || op.startsWith("uid") || reply.matches(".*\\b(row|result)\\b.*"))) {
            ok = false;
            msg = "데이터가 없습니다.";
            if (reply.equals("row") || reply.startsWith("text:") && !reply.equals("text:-")) {
                send(ex, 404, "text/plain; charset=utf-8", msg.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        json(ex, 200, shape(reply, rows, ok, msg));
    }

    /**
     * The stock of each shop (only the asking shop when own is given) in the posted products:
     * a shop's INFO keeps the products whose style, colour and size equal a posted one's.
     */
    private JsonArray stock(String coll, JsonArray products, String own) {
        JsonArray out = new JsonArray();
        for (JsonElement e : find(coll, own == null ? new LinkedHashMap<>() : where(obj("CD_SHOP", own), "CD_SHOP"))) {
            JsonObject shop = e.getAsJsonObject().deepCopy();
            JsonArray held = new JsonArray();
            for (JsonElement p : shop.getAsJsonArray("INFO")) {
                for (JsonElement asked : products) {
                    boolean same = true;
                    // a field not asked (null: all colours or sizes) matches any
                    for (String k : new String[]{"CD_STYLE", "CD_COLOR", "CD_SIZE"}) same &= str(asked.getAsJsonObject(), k).isEmpty() || str(p.getAsJsonObject(), k).equals(str(asked.getAsJsonObject(), k));
                    if (same) {
                        held.add(p);
                        break;
                    }
                }
            }
            shop.add("INFO", held);
            out.add(shop);
        }
        return out;
    }

    /**
     * The label orders of the date whose style-degree holds the searched text, one product per
     * style-degree (seq), colour and size: qty its tags, INFO how many of them are sent.
     */
    private JsonArray labelOverview(String coll, String search, String date) {
        Map<String, JsonObject> products = new LinkedHashMap<>();
        for (JsonElement e : find(coll, where(obj("DT_ORDER", date), "DT_ORDER"))) {
            JsonObject row = e.getAsJsonObject();
            if (!str(row, "CD_STYLEDEGREE").contains(search)) continue;
            JsonObject product = products.computeIfAbsent(str(row, "CD_STYLEDEGREE") + "|" + str(row, "CD_COLOR") + "|" + str(row, "CD_SIZE"), k -> {
                JsonObject p = label(row);
                p.addProperty("qty", 0);
                p.addProperty("INFO", "0");
                return p;
            });
            product.addProperty("qty", product.get("qty").getAsInt() + 1);
            if ("Y".equals(str(row, "YN_TRANS"))) product.addProperty("INFO", String.valueOf(Integer.parseInt(str(product, "INFO")) + 1));
        }
        JsonArray out = new JsonArray();
        products.values().forEach(out::add);
        return out;
    }

    private static JsonObject label(JsonObject row) {
        JsonObject p = new JsonObject();
        p.addProperty("seq", str(row, "CD_STYLEDEGREE"));
        p.addProperty("style", str(row, "CD_STYLE"));
        p.addProperty("degree", str(row, "DS_DEGREE"));
        p.addProperty("color", str(row, "CD_COLOR"));
        p.addProperty("size", str(row, "CD_SIZE"));
        return p;
    }

    /**
     * The order of the posted product (seq the style-degree, INFO the order date) as one bill: its
     * product's tags grouped by order sequence, each tag "EPC/serial", none taken yet.
     */
    private JsonArray labelTargets(String coll, JsonObject asked) {
        Map<String, String> where = new LinkedHashMap<>();
        where.put("CD_STYLEDEGREE", str(asked, "seq"));
        where.put("CD_COLOR", str(asked, "color"));
        where.put("CD_SIZE", str(asked, "size"));
        where.put("DT_ORDER", str(asked, "INFO"));
        Map<String, JsonObject> seqs = new LinkedHashMap<>();
        JsonObject product = null;
        for (JsonElement e : find(coll, where)) {
            JsonObject row = e.getAsJsonObject();
            if (product == null) product = label(row);
            JsonObject seq = seqs.computeIfAbsent(str(row, "CD_ORDERSEQ"), k -> {
                JsonObject q = obj("seq", k);
                q.add("uids", new JsonArray());
                q.add("INFO", new JsonArray());
                return q;
            });
            seq.getAsJsonArray("uids").add(str(row, "CD_RFIDUID") + "/" + str(row, "NO_SEQ"));
        }
        JsonArray bills = new JsonArray();
        if (product == null) return bills;
        product.addProperty("qty", 0);
        JsonArray info = new JsonArray();
        seqs.values().forEach(info::add);
        product.add("INFO", info);
        JsonObject bill = obj("CD_TARGET", str(asked, "seq"));
        bill.addProperty("DT_TARGET", str(asked, "INFO"));
        bill.add("INFO", result(false, ""));
        bill.add("PRODUCTS", new JsonArray());
        bill.getAsJsonArray("PRODUCTS").add(product);
        bills.add(bill);
        return bills;
    }

    /**
     * Takes the tags scanned into a sent bill: each must be a tag of its order, not yet sent; they
     * are then sent with their TIDs. The bill's INFO tells the result, failures as "reason : tag".
     */
    private JsonObject labelSend(String coll, JsonObject bill) {
        List<String> failures = new ArrayList<>();
        List<JsonObject[]> taken = new ArrayList<>();
        for (JsonElement p : bill.getAsJsonArray("PRODUCTS")) {
            for (JsonElement q : p.getAsJsonObject().getAsJsonArray("INFO")) {
                for (JsonElement u : q.getAsJsonObject().getAsJsonArray("INFO")) {
                    String code = str(u.getAsJsonObject(), "CD_UID");
                    JsonObject row = null;
                    for (JsonElement e : collection(coll)) {
                        if (str(e.getAsJsonObject(), "CD_RFIDUID").equals(code) && str(e.getAsJsonObject(), "CD_STYLEDEGREE").equals(str(bill, "CD_TARGET"))) row = e.getAsJsonObject();
                    }
                    if (row == null) failures.add("주문에 없는 태그입니다. : " + code);
                    else if ("Y".equals(str(row, "YN_TRANS"))) failures.add("이미 전송된 태그입니다. : " + code);
                    else taken.add(new JsonObject[]{row, u.getAsJsonObject()});
                }
            }
        }
        if (failures.isEmpty()) {
            for (JsonObject[] t : taken) {
                t[0].addProperty("YN_TRANS", "Y");
                t[0].addProperty("DT_TRANS", now());
                t[0].addProperty("DS_RFIDTID", str(t[1], "INFO"));
            }
        }
        JsonObject out = bill.deepCopy();
        out.add("INFO", result(failures.isEmpty(), failures.isEmpty() ? "정상 처리되었습니다." : String.join(" \n", failures)));
        return out;
    }

    private static Map<String, String> where(JsonObject row, String... keys) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String k : keys) out.put(k, str(row, k));
        return out;
    }

    /** Sets the given fields on a row (numbers as numbers). */
    private static JsonObject fill(JsonObject row, Map<String, String> fields) {
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (f.getValue().matches("-?\\d+")) row.addProperty(f.getKey(), Long.parseLong(f.getValue()));
            else row.addProperty(f.getKey(), f.getValue());
        }
        return row;
    }

    /** Rows whose fields equal every given value the row has; DT_FROM/DT_TO bound the row date. */
    private JsonArray find(String coll, Map<String, String> where) {
        JsonArray out = new JsonArray();
        for (JsonElement e : collection(coll)) {
            JsonObject row = e.getAsJsonObject();
            boolean ok = true;
            for (Map.Entry<String, String> w : where.entrySet()) {
                String k = w.getKey(), v = w.getValue();
                if (v == null || v.isEmpty()) continue;
                if (k.equals("DT_FROM") || k.equals("DT_TO")) {
                    String d = digits(dateOf(row)), bound = digits(v);
                    if (d.isEmpty()) continue;
                    int c = d.substring(0, Math.min(d.length(), bound.length())).compareTo(bound);
                    ok &= k.equals("DT_FROM") ? c >= 0 : c <= 0;
                } else if (row.has(k) && row.get(k).isJsonPrimitive()) {
                    ok &= row.get(k).getAsString().equals(v);
                }
            }
            if (ok) out.add(row);
        }
        return out;
    }

    private JsonArray save(String coll, JsonArray items, Map<String, String> vars, Map<String, String> extra, HttpExchange ex) {
        JsonArray stored = collection(coll);
        for (JsonElement e : items) {
            JsonObject row = e.getAsJsonObject();
            for (Map.Entry<String, String> v : vars.entrySet()) {
                if (!row.has(v.getKey()) || row.get(v.getKey()).isJsonNull()) row.addProperty(v.getKey(), v.getValue());
            }
            if (!row.has("CD_BILL") || row.get("CD_BILL").isJsonNull() || row.get("CD_BILL").getAsString().isEmpty()) {
                if (row.has("DT_BILL")) row.addProperty("CD_BILL", String.valueOf(sequence.incrementAndGet()));
            }
            row.addProperty("DT_TRANS", now());
            row.addProperty("YN_TRANS", "Y");
            row.addProperty("CD_USER", ex.getRequestHeaders().getFirst("CD_USER"));
            for (Map.Entry<String, String> x : extra.entrySet()) {
                String v = x.getValue().startsWith("$INFO.") ? str(row.getAsJsonObject("INFO"), x.getValue().substring(6))
                        : x.getValue().startsWith("$") ? str(row, x.getValue().substring(1)) : x.getValue();
                if (v.equals("@summary")) {
                    if (!row.has(x.getKey()) || row.get(x.getKey()).isJsonNull()) continue;
                    row.add("TRANS_" + x.getKey(), row.get(x.getKey()));
                    row.add(x.getKey(), summary(row.get(x.getKey())));
                } else if (v.equals("@qty")) row.addProperty(x.getKey(), summary(row.get("INFO")).get("QTY").getAsInt());
                else if (v.equals("@customer")) row.addProperty(x.getKey(), ex.getRequestHeaders().getFirst("CD_CUSTOMER"));
                else if (v.equals("@new")) {
                    if (str(row, x.getKey()).isEmpty()) row.addProperty(x.getKey(), String.valueOf(sequence.incrementAndGet()));
                }
                else if (v.equals("true") || v.equals("false")) row.addProperty(x.getKey(), Boolean.parseBoolean(v));
                else if (x.getKey().startsWith("INFO.")) row.getAsJsonObject("INFO").addProperty(x.getKey().substring(5), v);
                else row.addProperty(x.getKey(), v);
            }
            JsonObject old = findKey(stored, row);
            JsonObject merged = old == null ? new JsonObject() : old.deepCopy();
            for (Map.Entry<String, JsonElement> f : row.entrySet()) merged.add(f.getKey(), f.getValue());
            // a row that names no customer is the asking customer's
            String customer = ex.getRequestHeaders().getFirst("CD_CUSTOMER");
            if (customer != null && str(merged, "CD_CUSTOMER").isEmpty()) merged.addProperty("CD_CUSTOMER", customer);
            remove(stored, row);
            stored.add(merged);
        }
        return items;
    }

    private JsonArray delete(String coll, JsonArray items, Map<String, String> vars) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            boolean removed = remove(collection(coll), row);
            out.add(mark(row, removed, removed ? "삭제되었습니다." : "없는 전표입니다."));
        }
        return out;
    }

    private JsonArray check(String coll, JsonArray items) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            JsonObject stored = findKey(collection(coll), row);
            boolean transed = stored != null && "Y".equals(str(stored, "YN_TRANS"));
            row.addProperty("TEMP0", transed ? "Y" : "N");
            if (transed) row.add("DT_TRANS", stored.get("DT_TRANS"));
            out.add(mark(row, transed, transed ? "전송된 전표입니다." : "전송되지 않은 전표입니다."));
        }
        return out;
    }

    /** Checks id and password against the users; answers the user's data and the server time. */
    private void login(HttpExchange ex, JsonObject req) throws IOException {
        String id = str(req, "CD_USER"), password = str(req, "DS_PASSWORD");
        for (JsonElement e : collection("users")) {
            JsonObject user = e.getAsJsonObject();
            if (str(user, "CD_USER").equalsIgnoreCase(id)) {
                if (!str(user, "DS_PASSWORD").equals(password)) break;
                JsonObject res = user.deepCopy();
                res.remove("DS_PASSWORD");
                res.addProperty("DM_SERVERTIME", new SimpleDateFormat("yyyyMMdd").format(new Date()));
                json(ex, 200, res);
                return;
            }
        }
        send(ex, 401, "text/plain; charset=utf-8", "아이디 또는 비밀번호가 올바르지 않습니다.".getBytes(StandardCharsets.UTF_8));
    }

    /** Compares the app's CD_VERSION header with the newest version: "U" asks for the update (UPDATE_URL on this server). */
    private void version(HttpExchange ex, String coll) throws IOException {
        JsonObject latest = collection(coll).get(0).getAsJsonObject();
        String header = ex.getRequestHeaders().getFirst("CD_VERSION");
        int app = header == null ? 0 : Integer.parseInt(header);
        JsonObject row = latest.deepCopy();
        row.addProperty("YN_APPLY", app < latest.get("CD_VERSION").getAsInt() ? "U" : "Y");
        // the update file's address, taken from this server's own
        row.addProperty("UPDATE_URL", URI.create(baseUrl()).resolve(str(latest, "UPDATE_URL")).toString());
        JsonObject res = new JsonObject();
        JsonArray ary = new JsonArray();
        ary.add(row);
        res.add("RE_RESULT", ary);
        json(ex, 200, res);
    }

    /** The style codes a download asks for (a JSON array in CD_STYLES or the posted array), or null. */
    private static List<String> styles(String query, JsonElement body) {
        JsonElement list = query != null ? JsonParser.parseString(query) : body;
        if (!list.isJsonArray()) return null;
        List<String> out = new ArrayList<>();
        for (JsonElement e : list.getAsJsonArray()) out.add(e.getAsString());
        return out;
    }

    /** A zipped SQLite file built from data/db/NAME.json; given styles keep only rows of those. */
    private void db(HttpExchange ex, String name, List<String> styles) throws IOException {
        JsonObject tables = JsonParser.parseString(read(new File(dataDir, "db/" + name + ".json"))).getAsJsonObject();
        File file = File.createTempFile(name, ".db");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        Map<String, String> schema = schema();
        try {
            for (Map.Entry<String, JsonElement> t : tables.entrySet()) {
                JsonArray rows = t.getValue().getAsJsonArray();
                List<String> cols = new ArrayList<>();
                for (JsonElement r : rows) for (String k : r.getAsJsonObject().keySet()) if (!cols.contains(k)) cols.add(k);
                db.execSQL(schema.getOrDefault(t.getKey(), "CREATE TABLE " + t.getKey() + " (" + String.join(", ", cols) + ")"));
                for (JsonElement r : rows) {
                    if (styles != null && r.getAsJsonObject().has("CD_STYLE") && !styles.contains(str(r.getAsJsonObject(), "CD_STYLE"))) continue;
                    android.content.ContentValues cv = new android.content.ContentValues();
                    for (Map.Entry<String, JsonElement> c : r.getAsJsonObject().entrySet()) {
                        JsonElement v = c.getValue();
                        if (v.isJsonNull()) cv.putNull(c.getKey());
                        else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) cv.put(c.getKey(), v.getAsLong());
                        else cv.put(c.getKey(), v.getAsString());
                    }
                    db.insertOrThrow(t.getKey(), null, cv);
                }
            }
        } finally {
            db.close();
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // the built file's own (temporary) name: the app unzips next to its NAME.db and then
            // renames the entry over it, so an entry named NAME.db would be deleted with the old file
            out.putNextEntry(new ZipEntry(file.getName()));
            out.write(Files.readAllBytes(file.toPath()));
            out.closeEntry();
        }
        file.delete();
        // unquoted: UsSQLiteHelper.downlaod unzips only a file name that ends with .zip as sent
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + name + ".zip");
        send(ex, 200, "application/zip", zip.toByteArray());
    }

    /**
     * The CREATE TABLE statements of the app's master-data schema (db/master.sql on the class path,
     * else src/main/resources/db/master.sql of the project) by table name.
     */
    private Map<String, String> schema() throws IOException {
        InputStream in = Backend.class.getResourceAsStream("/db/master.sql");
        String sql = in != null ? new String(readAll(in), StandardCharsets.UTF_8)
                : read(new File(dataDir, "../../../src/main/resources/db/master.sql"));
        Map<String, String> out = new LinkedHashMap<>();
        for (String stmt : sql.replaceAll("(?m)--.*$", "").split(";")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+)").matcher(stmt);
            if (m.find()) out.put(m.group(1), stmt.trim());
        }
        return out;
    }

    /** Groups the posted RFID UIDs by the product each belongs to; unknown UIDs go in a blank group. */
    private JsonArray convert(String coll, JsonArray codes) {
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (JsonElement code : codes) {
            JsonObject uid = findKey(collection(coll), obj("CD_UID", code.getAsString()));
            String[] keys = {"CD_STYLE", "DS_DEGREE", "CD_COLOR", "CD_SIZE"};
            StringBuilder key = new StringBuilder();
            JsonObject group = new JsonObject();
            for (String k : keys) {
                String v = uid == null ? "" : str(uid, k);
                group.addProperty(k, v);
                key.append(v).append('|');
            }
            group.add("INFO", new JsonArray());
            groups.computeIfAbsent(key.toString(), k -> group).getAsJsonArray("INFO").add(code);
        }
        JsonArray out = new JsonArray();
        groups.values().forEach(out::add);
        return out;
    }

    /**
     * Stores a shop's posted stock move between its warehouses as a numbered move bill: its date,
     * warehouses and total, and per style, colour and size the moved quantity and tags.
     */
    private void moveStock(String coll, JsonObject req) {
        JsonObject bill = new JsonObject();
        bill.addProperty("DT_MOVE", str(req, "dtMove"));
        bill.addProperty("CD_MOVEBILL", "MV" + sequence.incrementAndGet());
        bill.addProperty("CD_FWAREHOUSE", str(req, "cdFwarehouse"));
        bill.addProperty("CD_TWAREHOUSE", str(req, "cdTwarehouse"));
        JsonArray lines = new JsonArray();
        int total = 0;
        for (JsonElement e : req.getAsJsonArray("scsList")) {
            JsonObject scs = e.getAsJsonObject(), line = new JsonObject(), info = new JsonObject();
            JsonArray tags = new JsonArray();
            for (JsonElement c : scs.getAsJsonArray("details")) {
                JsonObject tag = obj("CD_UID", str(c.getAsJsonObject(), "cdRfiduid"));
                tag.addProperty("INFO", str(c.getAsJsonObject(), "dsRfidtid"));
                tags.add(tag);
            }
            line.addProperty("CD_STYLE", str(scs, "cdStyle"));
            line.addProperty("CD_COLOR", str(scs, "cdColor"));
            line.addProperty("CD_SIZE", str(scs, "cdSize"));
            info.addProperty("QTY", scs.get("qtMove").getAsInt());
            info.add("LIST", tags);
            line.add("INFO", info);
            lines.add(line);
            total += scs.get("qtMove").getAsInt();
        }
        bill.addProperty("QT_MOVE", total);
        bill.add("INFO", lines);
        collection(coll).add(bill);
    }

    /** Issues QT_ENCODE new UIDs for the product and stores them as not yet encoded. */
    private JsonArray newUids(String coll, Map<String, String> vars) {
        JsonArray out = new JsonArray();
        int qty = Integer.parseInt(vars.get("QT_ENCODE"));
        for (int i = 0; i < qty; i++) {
            JsonObject uid = new JsonObject();
            uid.addProperty("CD_UID", String.format("%s%s%012d", vars.getOrDefault("CD_STYLE", ""), vars.getOrDefault("CD_SIZE", ""), sequence.incrementAndGet()));
            for (String k : new String[]{"CD_STYLE", "DS_DEGREE", "CD_COLOR", "CD_SIZE"}) uid.addProperty(k, vars.get(k));
            uid.addProperty("TP_STATUS", "0");
            uid.addProperty("DT_CREATE", now());
            collection(coll).add(uid);
            out.add(uid);
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------

    /** Builds the reply from the rows: rows, row, results, result, applied, text:F, status, none, apply(X). */
    private JsonElement shape(String reply, JsonArray rows, boolean ok, String msg) {
        if (reply.startsWith("blank(")) return shape("apply(" + reply.substring(6), rows, ok, ok ? " " : msg);
        if (reply.startsWith("apply(")) {
            JsonObject apply = result(ok, msg);
            apply.add("INFO", shape(reply.substring(6, reply.length() - 1), rows, ok, msg));
            return apply;
        }
        if (reply.startsWith("text:")) {
            String f = reply.substring(5);
            return rows.size() == 0 ? new JsonPrimitive(msg) : f.equals("-") ? new JsonPrimitive(msg) : new JsonPrimitive(str(rows.get(0).getAsJsonObject(), f));
        }
        if (reply.startsWith("values:")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : rows) out.add(str(e.getAsJsonObject(), reply.substring(7)));
            return out;
        }
        switch (reply) {
            case "rows":
                return rows;
            case "rows?":
                return rows.size() == 0 ? JsonNull.INSTANCE : rows;
            case "info":
                return rows.size() == 0 ? JsonNull.INSTANCE : rows.get(0).getAsJsonObject().get("INFO");
            case "page": {
                JsonObject page = new JsonObject();
                page.add("LIST", rows);
                return page;
            }
            case "row":
                return rows.size() == 0 ? new JsonObject() : rows.get(0);
            case "results":
            case "result": {
                JsonArray out = new JsonArray();
                for (JsonElement e : rows) {
                    JsonObject row = e.getAsJsonObject().deepCopy();
                    // a bill's products come back without the tags sent under them
                    if (row.has("PRODUCTS") && row.get("PRODUCTS").isJsonArray()) for (JsonElement p : row.getAsJsonArray("PRODUCTS")) {
                        if (p.isJsonObject() && p.getAsJsonObject().has("INFO") && p.getAsJsonObject().get("INFO").isJsonArray()) p.getAsJsonObject().remove("INFO");
                    }
                    if (!row.has("INFO") || !row.get("INFO").isJsonObject() || !row.getAsJsonObject("INFO").has("YN_APPLY")) {
                        row.add("INFO", result(true, msg));
                    }
                    out.add(row);
                }
                return reply.equals("results") ? out : out.size() == 0 ? new JsonObject() : out.get(0);
            }
            case "applied": {
                JsonArray out = new JsonArray();
                for (JsonElement e : rows) {
                    JsonObject a = result(true, msg);
                    a.add("INFO", e);
                    out.add(a);
                }
                return out;
            }
            case "status": {
                int open = 0, trans = 0;
                for (JsonElement e : rows) {
                    if (!"Y".equals(str(e.getAsJsonObject(), "YN_CONFIRM"))) open++;
                    if ("Y".equals(str(e.getAsJsonObject(), "YN_TRANS"))) trans++;
                }
                JsonArray out = new JsonArray();
                out.add(open);
                out.add(trans);
                return out;
            }
            case "none":
                return JsonNull.INSTANCE;
            default:
                throw new IllegalStateException("unknown reply " + reply);
        }
    }

    /**
     * What a list shows of sent products: their count and the first style, with the count of the
     * other styles ("25SPT0241 외 1건").
     */
    private static JsonObject summary(JsonElement sent) {
        JsonObject sum = new JsonObject();
        int[] qty = {0};
        TreeSet<String> styles = new TreeSet<>();
        count(sent, qty, styles);
        sum.addProperty("QTY", qty[0]);
        sum.addProperty("QT_TARGET", qty[0]);
        sum.addProperty("DS_STYLE", styles.isEmpty() ? "" : styles.first() + (styles.size() > 1 ? " 외 " + (styles.size() - 1) + "건" : ""));
        return sum;
    }

    /** Counts the codes (strings, or rows with CD_UID) under e; a row's QTY counts as that many. */
    private static void count(JsonElement e, int[] qty, Set<String> styles) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) count(c, qty, styles);
        } else if (e.isJsonPrimitive()) {
            qty[0]++;
        } else {
            JsonObject o = e.getAsJsonObject();
            if (!str(o, "CD_STYLE").isEmpty()) styles.add(str(o, "CD_STYLE"));
            if (o.has("CD_UID")) qty[0]++;
            else if (o.has("LIST")) count(o.get("LIST"), qty, styles);
            else if (o.has("CODES")) count(o.get("CODES"), qty, styles);
            else if (o.has("INFO") && !o.get("INFO").isJsonNull()) count(o.get("INFO"), qty, styles);
            else if (o.has("QTY")) qty[0] += o.get("QTY").getAsInt();
        }
    }

    private static JsonObject result(boolean ok, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("YN_APPLY", ok);
        if (!ok) r.addProperty("TP_ERR", "NOT_FOUND");
        r.addProperty("DS_MSG", msg);
        r.addProperty("DS_REMARK", msg);
        r.add("PRODUCTS", new JsonArray());
        return r;
    }

    /**
     * Marks a posted row with its result: YN_APPLY and DS_MSG on the row, and INFO the result
     * unless INFO is itself a keyed row (a wrapped bill or box).
     */
    private static JsonObject mark(JsonObject row, boolean ok, String msg) {
        row.addProperty("YN_APPLY", ok);
        if (!ok) row.addProperty("TP_ERR", "NOT_FOUND");
        row.addProperty("DS_MSG", msg);
        JsonElement info = row.get("INFO");
        if (info == null || !info.isJsonObject() || key(info.getAsJsonObject()).startsWith("{")) row.add("INFO", result(ok, msg));
        return row;
    }

    private static JsonArray items(JsonElement body) {
        if (body.isJsonArray()) return body.getAsJsonArray();
        JsonArray a = new JsonArray();
        if (body.isJsonObject()) a.add(body);
        else if (body.isJsonPrimitive()) a.add(obj("CD_UID", body.getAsString()));
        return a;
    }

    /** The key of a row: DT_BILL+CD_BILL, else CD_UID, else CD_BILL, else INOUT_NO, ..., else every scalar field. */
    private static String key(JsonObject row) {
        for (String[] k : new String[][]{{"DT_BILL", "CD_BILL"}, {"CD_RTBILL", "NO_SEQ"}, {"CD_UID"}, {"CD_BILL"}, {"INOUT_NO"}, {"IV_NO", "CD_IV_GROUPNO"}, {"IV_NO"}, {"ASN_NO", "CD_ASN_GROUPNO"}, {"ASN_NO"}, {"CD_REQUESTBILL"}, {"CD_DEVICE_SERIAL"}, {"JobId"}, {"CD_SHOP"}}) {
            boolean has = true;
            StringBuilder sb = new StringBuilder();
            for (String f : k) {
                has &= !str(row, f).isEmpty();
                sb.append(str(row, f)).append('|');
            }
            if (has) return String.join("+", k) + "=" + sb;
        }
        JsonElement info = row.get("INFO");
        return info != null && info.isJsonObject() ? key(info.getAsJsonObject()) : row.toString();
    }

    private static JsonObject findKey(JsonArray rows, JsonObject like) {
        String key = key(like);
        for (JsonElement e : rows) if (key(e.getAsJsonObject()).equals(key)) return e.getAsJsonObject();
        return null;
    }

    private static boolean remove(JsonArray rows, JsonObject like) {
        JsonObject found = findKey(rows, like);
        return found != null && rows.remove(found);
    }

    private static String dateOf(JsonObject row) {
        for (String f : new String[]{"DT_BILL", "DT_DELIVERY", "DT_ORDER", "DT_REQUEST", "DT_WORK", "DT_MOVE", "DT_DISCARD", "DT_RFIDENT", "IV_DATE", "ASN_DATE", "DT_RFID", "INOUT_ECT_DATE", "DT_TRANS"}) {
            if (!str(row, f).isEmpty()) return str(row, f);
        }
        return "";
    }

    private static JsonObject obj(String k, String v) {
        JsonObject o = new JsonObject();
        o.addProperty(k, v);
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
