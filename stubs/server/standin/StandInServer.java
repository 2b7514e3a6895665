// Stand-in for the servers the app talks to, on this machine (127.0.0.1): the utility's server
// (sign-up steps 1 and 2, saving and listing reports, the utilities' logos), Google's reverse
// geocoding, and, on AWS_PORT (see regions.xml), Cognito Identity and S3. Seed data: seed.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    public static final int PORT = 18089, AWS_PORT = 18090;
    static final String DIR = "stubs/server/";
    static final int PAGE_SIZE = 10;

    /** Reports as they were last sent, by deviceReportId. */
    public static final Map<String, JSONObject> reports = new LinkedHashMap<>();
    /** S3 objects by "bucket/key". */
    public static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** The last one-time code sent, as the user would read it in a text message. */
    public static volatile String lastOtp;
    /** S3 answers an internal error for object keys that end so (null: none). */
    public static volatile String failingKeys;

    private static JSONObject seed;
    private static HttpServer app, aws;
    private static final Random random = new Random();

    public static synchronized void start() throws Exception {
        if (app != null) {
            return;
        }
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "seed.json")), StandardCharsets.UTF_8));
        app = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        app.createContext("/api/signup", guard(StandInServer::signUp));
        app.createContext("/api/reports", guard(StandInServer::reports));
        app.createContext("/maps/api/geocode/json", guard(StandInServer::geocode));
        app.createContext("/logos/", guard(StandInServer::logo));
        app.setExecutor(Executors.newCachedThreadPool());
        app.start();
        startAws();
    }

    /** Cognito Identity and S3; stopAws() makes them unreachable. */
    public static synchronized void startAws() throws IOException {
        if (aws == null) {
            aws = HttpServer.create(new InetSocketAddress("127.0.0.1", AWS_PORT), 0);
            aws.createContext("/", guard(StandInServer::aws));
            aws.setExecutor(Executors.newCachedThreadPool());
            aws.start();
        }
    }

    public static synchronized void stopAws() {
        aws.stop(0);
        aws = null;
    }

    /** Forgets what was sent and brings AWS back. */
    public static synchronized void reset() throws Exception {
        start();
        synchronized (reports) {
            reports.clear();
        }
        objects.clear();
        failingKeys = null;
        startAws();
    }

    /** Keeps a report sent with these form fields and answers its id. */
    public static String saveReport(String tenant, Map<String, String> form) throws JSONException {
        synchronized (reports) {
            JSONObject old = reports.get(form.get("deviceReportId"));
            JSONObject report = new JSONObject(form);
            report.put("_id", old != null ? old.optString("_id") : String.format("%024x", random.nextLong() & Long.MAX_VALUE));
            report.put("tenant", tenant);
            reports.put(form.get("deviceReportId"), report);
            return report.optString("_id");
        }
    }

    // --- the utility's server

    private static void signUp(HttpExchange h) throws Exception {
        Map<String, String> form = form(new String(body(h), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject();
        JSONObject user = new JSONObject(form.getOrDefault("user", "{}"));
        String phone = user.optString("phoneNumber");
        if (!"POST".equals(h.getRequestMethod()) || !phone.matches("[0-9]{7,15}")) {
            answer.put("Error", true).put("Message", "Please enter a valid phone number");
        } else if ("1".equals(form.get("progress"))) {
            JSONArray tenants = new JSONArray();
            for (JSONObject t : list(seed.getJSONArray("tenants"))) {
                JSONObject tenant = new JSONObject(t.toString());
                tenant.put("logoURL", "http://127.0.0.1:" + PORT + "/logos/" + tenant.remove("logo"));
                tenants.put(tenant);
            }
            answer.put("Error", false).put("Message", "Choose your utility")
                    .put("Data", new JSONObject().put("tenants", tenants));
        } else {
            JSONObject tenant = find(seed.getJSONArray("tenants"), "tenantID", form.get("tenant"));
            if (tenant == null) {
                answer.put("Error", true).put("Message", "Unknown utility");
            } else if (!tenant.getString("authToken").equals(h.getRequestHeaders().getFirst("x-access-token"))) {
                send(h, 401, "{\"Error\":true,\"Message\":\"Unauthorized\"}");
                return;
            } else {
                JSONArray users = new JSONArray();
                for (JSONObject u : list(seed.getJSONArray("users"))) {
                    if (u.getString("tenantID").equals(tenant.getString("tenantID")) && u.getString("phoneNumber").equals(phone)) {
                        users.put(new JSONObject(u.toString()).put("terms", u.getJSONObject("terms").toString()));
                    }
                }
                lastOtp = String.format("%06d", random.nextInt(1000000));
                if (tenant.getBoolean("otpRequired") && users.length() == 0) {
                    System.out.println("  [stand-in server] text message to " + phone + ": your code is " + lastOtp);
                }
                JSONObject otp = new JSONObject().put("isRequired", tenant.getBoolean("otpRequired")).put("value", lastOtp);
                answer.put("Error", false).put("Message", "Signed up")
                        .put("Data", new JSONObject().put("user", users).put("otp", otp));
            }
        }
        send(h, 200, answer.toString());
    }

    private static void reports(HttpExchange h) throws Exception {
        String accountKey = h.getRequestHeaders().getFirst("x-account-key");
        JSONObject tenant = null;
        for (JSONObject t : list(seed.getJSONArray("tenants"))) {
            if (t.getString("serviceEndpoint").split("\\.")[0].equals(accountKey)) {
                tenant = t;
            }
        }
        if (tenant == null || !tenant.getString("authToken").equals(h.getRequestHeaders().getFirst("x-access-token"))) {
            send(h, 401, "{\"Error\":true,\"Message\":\"Unauthorized\"}");
            return;
        }
        if ("PUT".equals(h.getRequestMethod())) {
            Map<String, String> report = form(new String(body(h), StandardCharsets.UTF_8));
            String id = saveReport(accountKey, report);
            System.out.println("  [stand-in server] report " + report.get("deviceReportId") + " saved: " + report.get("userAddress")
                    + ", " + report.get("resolvedAddress") + ", zip \"" + report.get("zipcode") + "\"");
            send(h, 200, new JSONObject().put("Error", false).put("Message", "Report saved").put("ReportId", id).toString());
            return;
        }
        // GET /api/reports/<phone>/<page>: ten a page, newest first.
        String[] path = h.getRequestURI().getPath().split("/");
        List<JSONObject> mine = new ArrayList<>();
        synchronized (reports) {
            for (JSONObject r : reports.values()) {
                if (accountKey.equals(r.optString("tenant")) && path[3].equals(r.optString("phone"))) {
                    mine.add(0, r);
                }
            }
        }
        mine.sort((a, b) -> b.optString("submissionDate").compareTo(a.optString("submissionDate")));
        JSONArray page = new JSONArray();
        int from = (Integer.parseInt(path[4]) - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(from + PAGE_SIZE, mine.size()); i++) {
            page.put(new JSONObject().put("_id", mine.get(i).getString("_id"))
                    .put("deviceReportId", mine.get(i).getString("deviceReportId"))
                    .put("isActive", Boolean.parseBoolean(mine.get(i).optString("isActive"))));
        }
        send(h, 200, new JSONObject().put("Error", false).put("Reports", page).toString());
    }

    private static void logo(HttpExchange h) throws Exception {
        String name = h.getRequestURI().getPath().substring("/logos/".length());
        if (!name.matches("[a-z]+\\.png")) {
            send(h, 404, "");
            return;
        }
        send(h, 200, Files.readAllBytes(Paths.get(DIR + "logos/" + name)), "image/png");
    }

    // --- Google's reverse geocoding: the seed place nearest to latlng

    private static void geocode(HttpExchange h) throws Exception {
        String[] latlng = form(h.getRequestURI().getRawQuery()).get("latlng").split(",");
        double lat = Double.parseDouble(latlng[0]), lng = Double.parseDouble(latlng[1]);
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JSONObject p : list(seed.getJSONArray("places"))) {
            // Picks the seed place with the least squared difference in degrees; Google's service
            // geocodes the point itself.
            double d = Math.pow(p.getDouble("lat") - lat, 2) + Math.pow(p.getDouble("lng") - lng, 2);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        JSONArray components = new JSONArray()
                .put(component(nearest.getString("city"), nearest.getString("city"), "locality"))
                .put(component(nearest.getString("state"), nearest.getString("stateShort"), "administrative_area_level_1"))
                .put(component(nearest.getString("country"), nearest.getString("countryShort"), "country"));
        if (nearest.has("zip")) {
            components.put(component(nearest.getString("zip"), nearest.getString("zip"), "postal_code"));
        }
        JSONObject result = new JSONObject().put("formatted_address", nearest.getString("address"))
                .put("address_components", components);
        // Always exactly one result with status OK, whatever the point; Google's service can also
        // answer ZERO_RESULTS.
        send(h, 200, new JSONObject().put("results", new JSONArray().put(result)).put("status", "OK").toString());
    }

    private static JSONObject component(String longName, String shortName, String type) throws JSONException {
        return new JSONObject().put("long_name", longName).put("short_name", shortName)
                .put("types", new JSONArray().put(type).put("political"));
    }

    // --- AWS: Cognito Identity (POST / with X-Amz-Target) and S3 PutObject (PUT /bucket/key)

    private static void aws(HttpExchange h) throws Exception {
        byte[] body = body(h);
        String target = h.getRequestHeaders().getFirst("X-Amz-Target");
        if ("POST".equals(h.getRequestMethod()) && target != null) {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject();
            if (target.endsWith(".GetId")) {
                // A new id on each call, always in us-east-1; the request, pool included, is not
                // read.
                answer.put("IdentityId", "us-east-1:" + UUID.randomUUID());
            } else if (target.endsWith(".GetCredentialsForIdentity")) {
                // Credentials come for any IdentityId without checking that it was issued, where
                // Cognito fails for an unknown identity; the keys are random and last one hour.
                answer.put("IdentityId", request.getString("IdentityId")).put("Credentials", new JSONObject()
                        .put("AccessKeyId", "ASIA" + Long.toHexString(random.nextLong()).toUpperCase())
                        .put("SecretKey", UUID.randomUUID().toString())
                        .put("SessionToken", UUID.randomUUID().toString())
                        .put("Expiration", System.currentTimeMillis() / 1000 + 3600));
            } else {
                send(h, 400, "{\"__type\":\"InvalidParameterException\",\"message\":\"" + target + "\"}");
                return;
            }
            send(h, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/x-amz-json-1.1");
        } else if ("PUT".equals(h.getRequestMethod())) {
            String sha = h.getRequestHeaders().getFirst("x-amz-content-sha256");
            // This 500 comes on demand, by key suffix; Amazon S3 sends it only on its own errors.
            if (failingKeys != null && h.getRequestURI().getPath().endsWith(failingKeys)) {
                send(h, 500, "<Error><Code>InternalError</Code><Message>We encountered an internal error</Message></Error>".getBytes(StandardCharsets.UTF_8), "application/xml");
                return;
            }
            byte[] data = sha != null && sha.startsWith("STREAMING") ? unchunk(body) : body;
            objects.put(h.getRequestURI().getPath().substring(1), data);
            System.out.println("  [stand-in S3] stored " + h.getRequestURI().getPath().substring(1) + " (" + data.length + " bytes)");
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                md5.append(String.format("%02x", b));
            }
            h.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
            send(h, 200, "");
        } else {
            // A GET of a stored object, or a POST that starts a multipart upload, gets 405 here;
            // Amazon S3 serves both.
            send(h, 405, "");
        }
    }

    /** Decodes an aws-chunked body: "<hex length>;chunk-signature=...\r\n<bytes>\r\n", ending with length 0. */
    static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int eol = i;
            while (body[eol] != '\r') {
                eol++;
            }
            String header = new String(body, i, eol - i, StandardCharsets.US_ASCII);
            // The chunk-signature after the semicolon is dropped unread; Amazon S3 verifies each
            // one.
            int length = Integer.parseInt(header.split(";")[0], 16);
            if (length == 0) {
                break;
            }
            out.write(body, eol + 2, length);
            i = eol + 2 + length + 2;
        }
        return out.toByteArray();
    }

    // --- helpers

    interface Handler {
        void handle(HttpExchange h) throws Exception;
    }

    /** A request the handler fails on gets 500. */
    private static HttpHandler guard(Handler handler) {
        return h -> {
            try {
                handler.handle(h);
            } catch (Exception e) {
                e.printStackTrace();
                send(h, 500, "{\"Error\":true,\"Message\":\"" + e + "\"}");
            }
        };
    }

    private static byte[] body(HttpExchange h) throws IOException {
        InputStream in = h.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (JSONObject o : list(array)) {
            if (o.getString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static void send(HttpExchange h, int status, String body) throws IOException {
        send(h, status, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange h, int status, byte[] body, String contentType) throws IOException {
        h.getResponseHeaders().add("Content-Type", contentType);
        h.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = h.getResponseBody();
        out.write(body);
        out.close();
    }
}
