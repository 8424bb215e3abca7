package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Tumbuh service (https://app-service.example) and its sign-in page
 * (https://family-app.example/android-login), neither of which can be had here. It answers both
 * names over HTTPS on 127.0.0.1, keeps every account, family and session in memory and computes
 * each answer from the requests it was sent. The sign-in page replaces Google's sign-in with a
 * plain form: an email, and a child's name to sign in as that child.
 * Usage: java -cp ... standin.Service KEYSTORE BANDS_JSON ADMIN_EMAIL [PORT]
 */
public final class Service {
    static final String PARENT = "__Host-tumbuh_session", CHILD = "__Host-tumbuh_child";
    static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;
    final SecureRandom random = new SecureRandom();
    final String admin;
    final JSONObject bands;
    final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    final Map<String, JSONObject> families = new HashMap<>();
    final Map<String, String[]> sessions = new HashMap<>();
    final Map<String, JSONObject> logins = new HashMap<>();
    final Map<String, byte[]> photos = new HashMap<>();
    final List<JSONObject> audit = new ArrayList<>();

    Service(String admin, JSONObject bands) { this.admin = admin.toLowerCase(); this.bands = bands; }

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(args[0])) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        Service service = new Service(args[2], new JSONObject(Files.readString(Paths.get(args[1]))));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 3 ? Integer.parseInt(args[3]) : 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stand-in service listening on 127.0.0.1, administrator " + args[2]);
    }

    /** An error answer: status, Indonesian message and a code word. */
    static final class Failure extends Exception {
        final int status; final String code;
        Failure(int status, String message, String code) { super(message); this.status = status; this.code = code; }
    }

    static Failure fail(int status, String message) { return new Failure(status, message, status == 409 ? "version" : "invalid"); }

    /** What one request carries: who sent it and its body. */
    final class Call {
        final HttpExchange exchange; final String path; final Map<String, String> query = new HashMap<>();
        final List<String> cookies = new ArrayList<>();
        JSONObject body = new JSONObject(); byte[] photo; String form = "";
        String token = "", email = "", childId = "";

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : ""); }
            byte[] data = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) multipart(data, type.substring(type.indexOf("boundary=") + 9));
            else if (type.startsWith("application/x-www-form-urlencoded")) form = new String(data, StandardCharsets.UTF_8);
            else if (data.length > 0) body = new JSONObject(new String(data, StandardCharsets.UTF_8));
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                String[] session = kv.length == 2 ? sessions.get(kv[1]) : null;
                if (session != null && (kv[0].equals(PARENT) || kv[0].equals(CHILD))) { token = kv[1]; email = session[0]; childId = session[1]; }
            }
        }

        private void multipart(byte[] data, String boundary) {
            byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = find(data, mark, 0);
            while (at >= 0) {
                int start = at + mark.length + 2, next = find(data, mark, start);
                if (next < 0) break;
                int split = find(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(data, start, split - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(data, split + 4, next - 2);
                if (headers.contains("name=\"data\"")) body = new JSONObject(new String(content, StandardCharsets.UTF_8));
                else if (headers.contains("name=\"photo\"")) photo = content;
                at = next;
            }
        }

        JSONObject account() throws Failure {
            JSONObject account = accounts.get(email);
            if (account == null) throw new Failure(401, "Sesi berakhir. Silakan masuk kembali.", "session");
            return account;
        }

        boolean child() { return !childId.isEmpty(); }

        JSONObject parent() throws Failure {
            if (child()) throw new Failure(403, "Hanya orang tua yang dapat melakukan ini.", "forbidden");
            return account();
        }

        JSONObject family() throws Failure { return families.get(familyOf(account())); }
    }

    static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    static int find(byte[] data, byte[] mark, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - mark.length; i++) {
            for (int j = 0; j < mark.length; j++) if (data[i + j] != mark[j]) continue outer;
            return i;
        }
        return -1;
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200; byte[] out; String type = "application/json; charset=utf-8";
        List<String> setCookies = new ArrayList<>();
        try {
            synchronized (this) {
                Call call = new Call(exchange);
                Object result = route(call, exchange.getRequestMethod(), setCookies);
                if (result instanceof byte[]) {
                    out = (byte[]) result;
                    type = call.path.equals("/api/family/export") ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "image/jpeg";
                } else if (result instanceof String) { out = ((String) result).getBytes(StandardCharsets.UTF_8); type = "text/html; charset=utf-8"; }
                else { out = result.toString().getBytes(StandardCharsets.UTF_8); if (call.path.equals("/api/auth/logout")) status = 303; }
            }
        } catch (Failure failure) {
            status = failure.status;
            out = new JSONObject().put("error", failure.getMessage()).put("code", failure.code).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            status = 400;
            out = new JSONObject().put("error", "Permintaan tidak valid.").put("code", "invalid").toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        for (String cookie : setCookies) exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/; Secure; HttpOnly");
        if (status == 303) exchange.getResponseHeaders().set("Location", "/");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) exchange.getResponseBody().write(out);
        exchange.close();
    }

    Object route(Call call, String method, List<String> cookies) throws Exception {
        String host = String.valueOf(call.exchange.getRequestHeaders().getFirst("Host"));
        if (host.startsWith("family-app.example")) return loginPage(call, method, cookies);
        String path = call.path;
        if (path.equals("/api/native-login")) return nativeLogin(call, cookies);
        if (call.email.isEmpty()) throw new Failure(401, "Sesi berakhir. Silakan masuk kembali.", "session");
        if (path.equals("/api/auth/logout")) {
            sessions.remove(call.token);
            cookies.add(PARENT + "=");
            cookies.add(CHILD + "=");
            return new JSONObject();
        }
        if (path.equals("/api/family") && method.equals("GET")) return familyView(call);
        if (path.equals("/api/family")) return familyAction(call);
        if (path.equals("/api/family/export")) return export(call);
        for (String prefix : new String[]{"/api/child-photo/", "/api/reward-photo/", "/api/parent-profile/photo/"}) {
            if (path.startsWith(prefix) && photos.containsKey(path.substring(prefix.length()))) return photos.get(path.substring(prefix.length()));
        }
        if (path.equals("/api/parent-profile")) return profile(call);
        if (path.equals("/api/parents")) return parents(call);
        if (path.equals("/api/notifications")) return notifications(call);
        if (path.equals("/api/admin/users")) return users(call, method);
        throw new Failure(404, "Tidak ditemukan.", "not_found");
    }

    String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value);
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static String sha256(String value) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }

    // Sign-in

    JSONObject nativeLogin(Call call, List<String> cookies) throws Exception {
        JSONObject body = call.body;
        long now = System.currentTimeMillis();
        if (body.optString("action").equals("start")) {
            if (!body.optString("challenge").matches("[a-f0-9]{64}")) throw fail(400, "Permintaan masuk tidak valid.");
            String id = hex(32);
            logins.put(id, new JSONObject().put("challenge", body.getString("challenge")).put("expiresAt", now + 10 * MINUTE).put("status", "pending"));
            return new JSONObject().put("id", id).put("expiresAt", now + 10 * MINUTE);
        }
        JSONObject request = logins.get(body.optString("id"));
        if (request == null) throw new Failure(404, "Permintaan masuk tidak ditemukan.", "not_found");
        if (!sha256(body.optString("verifier")).equals(request.getString("challenge"))) throw new Failure(403, "Permintaan masuk ditolak.", "verifier");
        if (request.has("refused")) { logins.remove(body.optString("id")); throw new Failure(403, request.getString("refused"), "refused"); }
        if (request.getLong("expiresAt") <= now) return new JSONObject().put("status", "expired");
        if (!request.getString("status").equals("approved")) return new JSONObject().put("status", "pending");
        logins.remove(body.optString("id"));
        boolean child = !request.getString("childId").isEmpty();
        String token = hex(32);
        sessions.put(token, new String[]{request.getString("email"), request.getString("childId")});
        cookies.add((child ? CHILD : PARENT) + "=" + token);
        cookies.add((child ? PARENT : CHILD) + "=");
        return new JSONObject().put("status", "approved");
    }

    String loginPage(Call call, String method, List<String> cookies) throws Exception {
        JSONObject request = logins.get(call.query.getOrDefault("request", ""));
        if (request == null || request.getLong("expiresAt") <= System.currentTimeMillis()) return page("Permintaan masuk tidak ditemukan atau sudah kedaluwarsa.");
        if (!method.equals("POST")) {
            return page("<form method=\"post\"><label>Email <input name=\"email\" type=\"email\" required></label><br>"
                + "<label>Nama anak (opsional) <input name=\"child\"></label><br><button>Masuk</button></form>");
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : call.form.split("&")) { String[] kv = pair.split("=", 2); if (kv.length == 2) form.put(decode(kv[0]), decode(kv[1]).trim()); }
        String email = form.getOrDefault("email", "").toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return page("Email tidak valid.");
        JSONObject account = accountFor(email);
        if (account.getString("status").equals("suspended")) {
            request.put("refused", "Akun ini dinonaktifkan. Hubungi pengelola.");
            return page("Akun ini dinonaktifkan.");
        }
        String childId = "";
        if (!form.getOrDefault("child", "").isEmpty()) {
            if (account.getBoolean("administrator")) return page("Akun administrator tidak memiliki anak.");
            for (Object item : families.get(familyOf(account)).getJSONArray("children")) {
                if (((JSONObject) item).getString("name").equalsIgnoreCase(form.get("child"))) childId = ((JSONObject) item).getString("id");
            }
            if (childId.isEmpty()) return page("Anak dengan nama itu tidak ditemukan di keluarga ini.");
        }
        request.put("status", "approved").put("email", email).put("childId", childId);
        return page("Berhasil masuk. Kembali ke aplikasi Tumbuh.");
    }

    static String page(String content) { return "<!doctype html><html><body><h1>Tumbuh</h1>" + content + "</body></html>"; }

    /** Accounts come into being when they first sign in; each owns a family of its own. */
    JSONObject accountFor(String email) {
        JSONObject account = accounts.get(email);
        if (account != null) return account;
        String family = hex(8);
        families.put(family, new JSONObject().put("owner", email).put("children", new JSONArray()).put("tasks", new JSONArray())
            .put("completions", new JSONArray()).put("rewards", new JSONArray()).put("sharedClaims", new JSONArray())
            .put("measures", new JSONArray()).put("notifications", new JSONArray()).put("invites", new JSONArray()).put("members", new JSONArray()));
        account = new JSONObject().put("principal", hex(8)).put("email", email).put("status", "active").put("version", 1)
            .put("administrator", email.equals(admin)).put("family", family).put("linked", "")
            .put("profile", new JSONObject().put("name", email.substring(0, email.indexOf('@'))).put("email", email)
                .put("dob", "").put("relationship", "").put("photoId", "").put("version", 1));
        accounts.put(email, account);
        return account;
    }

    static String familyOf(JSONObject account) { return account.getString("linked").isEmpty() ? account.getString("family") : account.getString("linked"); }

    // Family

    JSONObject familyView(Call call) throws Exception {
        JSONObject account = call.account();
        if (account.getBoolean("administrator")) return new JSONObject().put("administrator", true).put("email", account.getString("email"));
        JSONObject family = call.family();
        JSONObject out = new JSONObject();
        for (String key : new String[]{"children", "tasks", "completions", "rewards", "sharedClaims"}) out.put(key, family.getJSONArray(key));
        if (call.child()) {
            JSONObject child = child(family, call.childId);
            return out.put("viewer", new JSONObject().put("role", "child").put("childId", call.childId))
                .put("growth", new JSONObject().put("weight", chart(family, child, true)).put("height", chart(family, child, false)));
        }
        boolean owner = account.getString("linked").isEmpty();
        JSONArray members = new JSONArray();
        for (Object email : family.getJSONArray("members")) {
            JSONObject member = accounts.get((String) email);
            if (member != account) members.put(new JSONObject().put("member", member.getString("principal"))
                .put("full_name", member.getJSONObject("profile").getString("name")).put("email", email));
        }
        return out.put("viewer", new JSONObject().put("role", "parent")).put("measures", family.getJSONArray("measures"))
            .put("profile", account.getJSONObject("profile"))
            .put("access", new JSONObject().put("isOwner", owner).put("invites", owner ? family.getJSONArray("invites") : new JSONArray()).put("members", members));
    }

    static JSONObject child(JSONObject family, String id) throws Failure {
        for (Object item : family.getJSONArray("children")) if (((JSONObject) item).getString("id").equals(id)) return (JSONObject) item;
        throw fail(404, "Anak tidak ditemukan.");
    }

    static JSONObject item(JSONObject family, String key, String id) throws Failure {
        for (Object item : family.getJSONArray(key)) if (((JSONObject) item).optString("id").equals(id)) return (JSONObject) item;
        throw fail(404, "Data tidak ditemukan.");
    }

    static int whole(Object value, String message) throws Failure {
        try { return Integer.parseInt(String.valueOf(value).trim()); } catch (NumberFormatException e) { throw fail(400, message); }
    }

    static LocalDate date(String value, String message) throws Failure {
        try { return LocalDate.parse(value); } catch (Exception e) { throw fail(400, message); }
    }

    /** Age in months: whole months since birth plus the part of the month gone by. */
    static double months(String dob, String date) {
        LocalDate birth = LocalDate.parse(dob), at = LocalDate.parse(date);
        long whole = ChronoUnit.MONTHS.between(birth, at);
        LocalDate from = birth.plusMonths(whole), to = birth.plusMonths(whole + 1);
        return whole + ChronoUnit.DAYS.between(from, at) / (double) ChronoUnit.DAYS.between(from, to);
    }

    /** Chart data for a child's own sign-in: -2, 0 and +2 SD reference rows (WHO under 24 months, CDC from 24) and its points. */
    JSONObject chart(JSONObject family, JSONObject child, boolean weight) {
        String key = (weight ? "weight" : "height") + "-" + (child.getString("sex").equals("L") ? "1" : "2");
        JSONArray refs = new JSONArray();
        for (String source : new String[]{"who-", "cdc-"}) for (Object row : bands.getJSONArray(source + key)) {
            JSONArray values = (JSONArray) row;
            if (source.equals("who-") && values.getDouble(0) >= 24) continue;
            refs.put(new JSONArray().put(values.get(0)).put(values.get(2)).put(values.get(3)).put(values.get(4)));
        }
        List<JSONObject> points = new ArrayList<>();
        for (Object item : family.getJSONArray("measures")) {
            JSONObject measure = (JSONObject) item;
            if (measure.getString("childId").equals(child.getString("id")))
                points.add(new JSONObject().put("month", months(child.getString("dob"), measure.getString("date"))).put("value", measure.getDouble(weight ? "weight" : "height")));
        }
        points.sort((a, b) -> Double.compare(a.getDouble("month"), b.getDouble("month")));
        double age = months(child.getString("dob"), LocalDate.now().toString());
        double minX = points.isEmpty() ? Math.round(age - 12) : Math.floor(points.get(0).getDouble("month"));
        return new JSONObject().put("refs", refs).put("minX", Math.max(0, minX)).put("points", new JSONArray(points));
    }

    Object familyAction(Call call) throws Exception {
        JSONObject family = call.family(), body = call.body;
        String action = body.optString("action");
        if (!Arrays.asList("complete", "sharedCreate", "sharedAccept", "sharedCancel").contains(action)) call.parent();
        switch (action) {
            case "child": {
                String name = body.optString("name").trim(), sex = body.optString("sex");
                if (name.isEmpty()) throw fail(400, "Isi nama anak.");
                if (date(body.optString("dob"), "Isi tanggal lahir anak.").isAfter(LocalDate.now())) throw fail(400, "Tanggal lahir tidak boleh di masa depan.");
                if (!sex.equals("L") && !sex.equals("P")) throw fail(400, "Pilih jenis kelamin.");
                JSONObject child = body.optString("id").isEmpty() ? new JSONObject().put("id", hex(8)).put("photoId", "").put("balance", 0) : child(family, body.getString("id"));
                child.put("name", name).put("dob", body.getString("dob")).put("sex", sex);
                if (call.photo != null) child.put("photoId", store(call.photo));
                if (body.optString("id").isEmpty()) family.getJSONArray("children").put(child);
                break;
            }
            case "task": {
                int stars = whole(body.opt("stars"), "Bintang harus berupa angka bulat.");
                if (body.optString("title").trim().isEmpty()) throw fail(400, "Isi nama rutinitas.");
                if (stars < 1 || stars > 100) throw fail(400, "Bintang harus 1 sampai 100.");
                for (Object id : body.getJSONArray("childIds")) {
                    child(family, (String) id);
                    family.getJSONArray("tasks").put(new JSONObject().put("id", hex(8)).put("childId", id).put("title", body.getString("title").trim())
                        .put("icon", body.optString("icon")).put("period", body.optString("period")).put("repeat", body.optString("repeat").equals("once") ? "once" : "daily").put("stars", stars));
                }
                break;
            }
            case "complete": {
                if (!call.child()) throw new Failure(403, "Hanya anak yang menandai rutinitas selesai.", "forbidden");
                JSONObject task = item(family, "tasks", body.optString("taskId"));
                if (!task.getString("childId").equals(call.childId)) throw new Failure(403, "Rutinitas ini bukan milikmu.", "forbidden");
                date(body.optString("date"), "Tanggal tidak valid.");
                for (Object item : family.getJSONArray("completions")) {
                    JSONObject done = (JSONObject) item;
                    if (done.getString("taskId").equals(task.getString("id")) && (task.getString("repeat").equals("once") || done.getString("date").equals(body.getString("date"))))
                        throw fail(409, "Rutinitas ini sudah ditandai selesai.");
                }
                family.getJSONArray("completions").put(new JSONObject().put("taskId", task.getString("id")).put("date", body.getString("date")).put("status", "pending"));
                notify(family, "task", call.childId, task.getString("title"));
                break;
            }
            case "approve": {
                JSONObject task = item(family, "tasks", body.optString("taskId"));
                JSONObject done = null;
                for (Object item : family.getJSONArray("completions")) {
                    JSONObject entry = (JSONObject) item;
                    if (entry.getString("taskId").equals(task.getString("id")) && entry.getString("date").equals(body.optString("date"))) done = entry;
                }
                if (done == null || !done.getString("status").equals("pending")) throw fail(409, "Tidak ada rutinitas yang menunggu persetujuan.");
                done.put("status", "approved");
                JSONObject child = child(family, task.getString("childId"));
                child.put("balance", child.getInt("balance") + task.getInt("stars"));
                break;
            }
            case "reward": {
                int cost = whole(body.opt("cost"), "Harga harus berupa bintang bulat.");
                if (body.optString("title").trim().isEmpty()) throw fail(400, "Isi nama hadiah.");
                if (cost < 1) throw fail(400, "Harga minimal 1 bintang.");
                for (Object id : body.getJSONArray("childIds")) child(family, (String) id);
                JSONObject reward = body.optString("id").isEmpty() ? new JSONObject().put("id", hex(8)).put("photoId", "") : item(family, "rewards", body.getString("id"));
                reward.put("title", body.getString("title").trim()).put("cost", cost).put("icon", body.optString("icon"))
                    .put("eligibleChildIds", body.getJSONArray("childIds")).put("allowShared", body.optBoolean("allowShared"));
                if (call.photo != null) reward.put("photoId", store(call.photo));
                else if (body.optBoolean("removePhoto")) reward.put("photoId", "");
                if (body.optString("id").isEmpty()) family.getJSONArray("rewards").put(reward);
                break;
            }
            case "measure": {
                child(family, body.optString("childId"));
                if (date(body.optString("date"), "Isi tanggal ukur.").isAfter(LocalDate.now())) throw fail(400, "Tanggal ukur tidak boleh di masa depan.");
                double weight, height;
                try { weight = Double.parseDouble(body.optString("weight")); height = Double.parseDouble(body.optString("height")); }
                catch (NumberFormatException e) { throw fail(400, "Isi berat dan tinggi dengan angka."); }
                if (weight <= 0 || weight > 200 || height <= 0 || height > 250) throw fail(400, "Berat atau tinggi di luar batas.");
                family.getJSONArray("measures").put(new JSONObject().put("childId", body.getString("childId")).put("date", body.getString("date"))
                    .put("weight", weight).put("height", height).put("position", body.optString("position").equals("lying") ? "lying" : "standing"));
                break;
            }
            case "sharedCreate": return sharedCreate(call, family);
            default: return shared(call, family, action);
        }
        return new JSONObject();
    }

    String store(byte[] photo) {
        String id = hex(8);
        photos.put(id, photo);
        return id;
    }

    JSONObject sharedCreate(Call call, JSONObject family) throws Exception {
        JSONObject reward = item(family, "rewards", call.body.optString("id"));
        if (!reward.optBoolean("allowShared", true)) throw fail(400, "Hadiah ini tidak dapat dipatungkan.");
        JSONArray participants = new JSONArray();
        Set<String> seen = new HashSet<>();
        int total = 0;
        for (Object item : call.body.getJSONArray("contributions")) {
            JSONObject share = (JSONObject) item;
            JSONObject child = child(family, share.getString("childId"));
            int amount = share.getInt("amount");
            if (amount < 1 || !seen.add(child.getString("id"))) throw fail(400, "Kontribusi tidak valid.");
            if (!reward.getJSONArray("eligibleChildIds").toList().contains(child.getString("id"))) throw fail(400, child.getString("name") + " tidak dapat memilih hadiah ini.");
            if (amount > child.getInt("balance")) throw fail(400, "Bintang " + child.getString("name") + " tidak cukup.");
            total += amount;
            participants.put(new JSONObject().put("childId", child.getString("id")).put("name", child.getString("name")).put("amount", amount).put("accepted", false));
        }
        if (participants.length() < 2) throw fail(400, "Patungan perlu setidaknya dua anak.");
        if (total != reward.getInt("cost")) throw fail(400, "Total kontribusi harus " + reward.getInt("cost") + " bintang.");
        if (call.child() && !seen.contains(call.childId)) throw fail(400, "Isi kontribusimu sendiri.");
        JSONObject claim = new JSONObject().put("id", hex(8)).put("title", reward.getString("title")).put("cost", total)
            .put("date", LocalDate.now().toString()).put("status", "collecting").put("participants", participants);
        family.getJSONArray("sharedClaims").put(claim);
        if (call.child()) accept(family, claim, call.childId);
        return new JSONObject();
    }

    /** Reserves a child's share; when every share is reserved the claim goes to the parents. */
    void accept(JSONObject family, JSONObject claim, String childId) throws Failure {
        for (Object item : claim.getJSONArray("participants")) {
            JSONObject share = (JSONObject) item;
            if (!share.getString("childId").equals(childId) || share.getBoolean("accepted")) continue;
            JSONObject child = child(family, childId);
            if (child.getInt("balance") < share.getInt("amount")) throw fail(400, "Bintangmu tidak cukup.");
            child.put("balance", child.getInt("balance") - share.getInt("amount"));
            share.put("accepted", true);
            boolean all = true;
            for (Object other : claim.getJSONArray("participants")) all &= ((JSONObject) other).getBoolean("accepted");
            if (all) { claim.put("status", "requested"); notify(family, "request", childId, claim.getString("title")); }
            return;
        }
        throw fail(400, "Tidak ada kontribusi yang menunggu persetujuanmu.");
    }

    JSONObject shared(Call call, JSONObject family, String action) throws Exception {
        JSONObject claim = item(family, "sharedClaims", call.body.optString("id"));
        String status = claim.getString("status"), next = call.body.optString("status");
        if (action.equals("sharedAccept")) {
            if (!call.child() || !status.equals("collecting")) throw fail(409, "Patungan ini tidak lagi menunggu persetujuan.");
            accept(family, claim, call.childId);
        } else if (action.equals("sharedCancel") || action.equals("sharedReview") && next.equals("rejected")) {
            if (action.equals("sharedCancel") && (!call.child() || !claim.toString().contains("\"" + call.childId + "\""))) throw new Failure(403, "Patungan ini bukan milikmu.", "forbidden");
            if (!status.equals("collecting") && !status.equals("requested")) throw fail(409, "Patungan ini tidak dapat dibatalkan lagi.");
            for (Object item : claim.getJSONArray("participants")) {
                JSONObject share = (JSONObject) item;
                if (!share.getBoolean("accepted")) continue;
                JSONObject child = child(family, share.getString("childId"));
                child.put("balance", child.getInt("balance") + share.getInt("amount"));
            }
            claim.put("status", action.equals("sharedCancel") ? "cancelled" : "rejected");
        } else if (action.equals("sharedReview") && next.equals("approved") && status.equals("requested")) {
            claim.put("status", "approved");
            notify(family, "approved", claim.getJSONArray("participants").getJSONObject(0).getString("childId"), claim.getString("title"));
        } else if (action.equals("sharedReview") && next.equals("delivered") && status.equals("approved")) {
            claim.put("status", "delivered");
        } else throw fail(409, "Status patungan tidak dapat diubah.");
        return new JSONObject();
    }

    void notify(JSONObject family, String kind, String childId, String subject) throws Failure {
        family.getJSONArray("notifications").put(new JSONObject().put("id", hex(8)).put("kind", kind).put("tab", kind.equals("task") ? "tasks" : "rewards")
            .put("childId", childId).put("name", child(family, childId).getString("name")).put("subject", subject).put("at", System.currentTimeMillis()));
    }

    JSONObject notifications(Call call) throws Exception {
        boolean english = "en".equals(call.query.get("lang"));
        JSONArray all = call.family().getJSONArray("notifications"), out = new JSONArray();
        for (int index = Math.max(0, all.length() - 50); index < all.length(); index++) {
            JSONObject note = all.getJSONObject(index);
            if (call.child() && !note.getString("childId").equals(call.childId)) continue;
            String name = note.getString("name"), subject = note.getString("subject"), kind = note.getString("kind");
            String title = kind.equals("task") ? (english ? "Routine done" : "Rutinitas selesai")
                : kind.equals("request") ? (english ? "Shared reward request" : "Pengajuan hadiah bersama") : (english ? "Reward approved" : "Hadiah disetujui");
            String body = kind.equals("task") ? name + (english ? " finished " : " menyelesaikan ") + subject
                : kind.equals("request") ? subject + (english ? " is waiting for your approval." : " menunggu persetujuan Anda.")
                : subject + (english ? " was approved." : " sudah disetujui.");
            out.put(new JSONObject().put("id", note.getString("id")).put("kind", kind).put("tab", note.getString("tab"))
                .put("childId", note.getString("childId")).put("title", title).put("body", body).put("at", note.getLong("at")));
        }
        return new JSONObject().put("scope", call.account().getString("principal") + (call.child() ? "-" + call.childId : ""))
            .put("serverTime", System.currentTimeMillis()).put("notifications", out);
    }

    byte[] export(Call call) throws Exception {
        call.parent();
        JSONObject family = call.family();
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            sheet(book, "Anak", family.getJSONArray("children"), "name", "dob", "sex", "balance");
            sheet(book, "Pengukuran", family.getJSONArray("measures"), "childId", "date", "weight", "height", "position");
            sheet(book, "Rutinitas", family.getJSONArray("tasks"), "childId", "title", "period", "repeat", "stars");
            book.write(out);
            return out.toByteArray();
        }
    }

    static void sheet(XSSFWorkbook book, String name, JSONArray rows, String... keys) {
        Sheet sheet = book.createSheet(name);
        Row head = sheet.createRow(0);
        for (int column = 0; column < keys.length; column++) head.createCell(column).setCellValue(keys[column]);
        for (int index = 0; index < rows.length(); index++) {
            Row row = sheet.createRow(index + 1);
            for (int column = 0; column < keys.length; column++) {
                Object value = rows.getJSONObject(index).opt(keys[column]);
                if (value instanceof Number) row.createCell(column).setCellValue(((Number) value).doubleValue());
                else row.createCell(column).setCellValue(String.valueOf(value));
            }
        }
    }

    // Parents

    JSONObject profile(Call call) throws Exception {
        JSONObject profile = call.parent().getJSONObject("profile"), body = call.body;
        if (body.optInt("version") != profile.getInt("version")) throw fail(409, "Data berubah di perangkat lain. Muat ulang dan coba lagi.");
        if (body.optString("name").trim().isEmpty()) throw fail(400, "Isi nama.");
        if (!Arrays.asList("", "father", "mother", "grandfather", "grandmother", "uncle", "aunt").contains(body.optString("relationship"))) throw fail(400, "Pilih hubungan keluarga.");
        if (!body.optString("dob").isEmpty()) date(body.getString("dob"), "Tanggal lahir tidak valid.");
        profile.put("name", body.getString("name").trim()).put("dob", body.optString("dob")).put("relationship", body.optString("relationship"));
        if (call.photo != null) profile.put("photoId", store(call.photo));
        return profile.put("version", profile.getInt("version") + 1);
    }

    JSONObject parents(Call call) throws Exception {
        JSONObject account = call.parent(), body = call.body, family = call.family();
        boolean owner = account.getString("linked").isEmpty();
        String action = body.optString("action");
        if (!action.equals("accept") && !action.equals("leave") && !owner) throw new Failure(403, "Hanya pemilik keluarga yang dapat melakukan ini.", "forbidden");
        JSONArray invites = family.getJSONArray("invites");
        switch (action) {
            case "invite": {
                String email = body.optString("email").trim().toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || email.equals(account.getString("email"))) throw fail(400, "Email tidak valid.");
                removeInvite(invites, email);
                StringBuilder code = new StringBuilder();
                for (int index = 0; index < 8; index++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                JSONObject invite = new JSONObject().put("email", email).put("code", code.toString()).put("expires_at", System.currentTimeMillis() + DAY);
                invites.put(invite);
                return invite;
            }
            case "cancel": removeInvite(invites, body.optString("email")); return new JSONObject();
            case "revoke": {
                for (Object email : family.getJSONArray("members")) {
                    JSONObject member = accounts.get((String) email);
                    if (member.getString("principal").equals(body.optString("member"))) { unlink(member); return new JSONObject(); }
                }
                throw fail(404, "Orang tua tidak ditemukan.");
            }
            case "leave":
                if (owner) throw fail(400, "Anda belum terhubung ke keluarga lain.");
                unlink(account);
                return new JSONObject();
            case "accept": {
                String code = body.optString("code").replace(" ", "").toUpperCase();
                for (Map.Entry<String, JSONObject> entry : families.entrySet()) for (Object item : entry.getValue().getJSONArray("invites")) {
                    JSONObject invite = (JSONObject) item;
                    if (!invite.getString("code").equals(code) || invite.getLong("expires_at") <= System.currentTimeMillis()) continue;
                    if (!invite.getString("email").equals(account.getString("email"))) throw fail(400, "Kode ini untuk email lain.");
                    if (entry.getKey().equals(familyOf(account))) throw fail(400, "Anda sudah ada di keluarga ini.");
                    if (!families.get(account.getString("family")).getJSONArray("children").isEmpty() && !body.optBoolean("confirmExistingFamily"))
                        throw new Failure(409, "Keluarga Anda sudah memiliki data anak.", "existing_family");
                    if (!owner) unlink(account);
                    removeInvite(entry.getValue().getJSONArray("invites"), invite.getString("email"));
                    entry.getValue().getJSONArray("members").put(account.getString("email"));
                    account.put("linked", entry.getKey());
                    return new JSONObject();
                }
                throw fail(400, "Kode undangan tidak valid atau sudah kedaluwarsa.");
            }
            default: throw fail(400, "Tindakan tidak dikenal.");
        }
    }

    static void removeInvite(JSONArray invites, String email) {
        for (int index = invites.length() - 1; index >= 0; index--) if (invites.getJSONObject(index).getString("email").equals(email)) invites.remove(index);
    }

    void unlink(JSONObject member) {
        JSONArray members = families.get(member.getString("linked")).getJSONArray("members");
        for (int index = members.length() - 1; index >= 0; index--) if (members.getString(index).equals(member.getString("email"))) members.remove(index);
        member.put("linked", "");
    }

    // Administrator

    JSONObject users(Call call, String method) throws Exception {
        if (!call.parent().getBoolean("administrator")) throw new Failure(403, "Hanya administrator.", "forbidden");
        if (method.equals("POST")) return change(call.body);
        String q = call.query.getOrDefault("q", "").toLowerCase(), status = call.query.getOrDefault("status", "all");
        int page = Math.max(1, whole(call.query.getOrDefault("page", "1"), "Halaman tidak valid.")), active = 0;
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject account : accounts.values()) {
            if (account.getString("status").equals("active")) active++;
            String name = account.getJSONObject("profile").getString("name");
            if ((name.toLowerCase().contains(q) || account.getString("email").contains(q)) && (status.equals("all") || account.getString("status").equals(status))) matches.add(account);
        }
        JSONArray users = new JSONArray();
        for (JSONObject account : matches.subList(Math.min(matches.size(), (page - 1) * 25), Math.min(matches.size(), page * 25))) {
            int open = 0;
            for (String[] session : sessions.values()) if (session[0].equals(account.getString("email"))) open++;
            users.put(new JSONObject().put("principal", account.getString("principal")).put("version", account.getInt("version"))
                .put("full_name", account.getJSONObject("profile").getString("name")).put("email", account.getString("email"))
                .put("status", account.getString("status")).put("administrator", account.getBoolean("administrator")).put("sessions", open));
        }
        JSONArray history = new JSONArray();
        for (int index = audit.size() - 1; index >= Math.max(0, audit.size() - 20); index--) history.put(audit.get(index));
        return new JSONObject().put("totals", new JSONObject().put("total", accounts.size()).put("active", active).put("suspended", accounts.size() - active))
            .put("total", matches.size()).put("users", users).put("audit", history);
    }

    JSONObject change(JSONObject body) throws Exception {
        String reason = body.optString("reason").trim(), action = body.optString("action");
        if (reason.length() < 5 || reason.length() > 250) throw fail(400, "Isi alasan tindakan, 5–250 karakter.");
        JSONObject target = null;
        for (JSONObject account : accounts.values()) if (account.getString("principal").equals(body.optString("principal"))) target = account;
        if (target == null) throw fail(404, "Pengguna tidak ditemukan.");
        if (target.getBoolean("administrator")) throw new Failure(403, "Akun utama dilindungi.", "protected");
        if (body.optInt("version") != target.getInt("version")) throw fail(409, "Data berubah di perangkat lain. Muat ulang dan coba lagi.");
        if (!Arrays.asList("revoke", "suspend", "activate").contains(action)) throw fail(400, "Tindakan tidak dikenal.");
        String email = target.getString("email");
        if (!action.equals("activate")) sessions.values().removeIf(session -> session[0].equals(email));
        if (!action.equals("revoke")) target.put("status", action.equals("suspend") ? "suspended" : "active");
        target.put("version", target.getInt("version") + 1);
        audit.add(new JSONObject().put("target_email", target.getString("email")).put("action", action).put("reason", reason).put("created_at", System.currentTimeMillis()));
        return new JSONObject();
    }
}
