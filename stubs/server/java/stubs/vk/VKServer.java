package stubs.vk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to (stubs/server), one HTTPS server on 127.0.0.1:
 * the VK API (POST /method/<method>), its long-poll server (GET /im?act=a_check), photo upload
 * (POST /upload), the sign-in page (GET /authorize, redirecting to /blank.html with a token), the
 * app's own backend (GET /api.php?method=my|remove) and the images that the data's URLs name
 * (GET /img/..., /captcha/...). The app reaches it through the api.host setting.
 */
public class VKServer {

    public static final String DIR = "stubs/server";
    public static final String PASSWORD = "stand-in";

    private final HttpsServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "vk-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    public final String url;
    /** The data behind the answers; reset() loads it anew. */
    public volatile VKStore store;
    private volatile VKApi api;

    /** Starts on a free port of 127.0.0.1 with the data file stubs/server/data.json. */
    public VKServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "/server.p12")) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        url = "https://127.0.0.1:" + http.getAddress().getPort();
        reset(DIR + "/data.json");
    }

    /** A fresh store from the data file: what the app changed before is gone. */
    public void reset(String dataFile) throws IOException, JSONException {
        if (store != null) store.releasePolls();
        VKStore fresh = new VKStore(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), url);
        api = new VKApi(fresh);
        store = fresh;
    }

    public void stop() {
        store.releasePolls();
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/method/")) {
                params.putAll(form(new String(body(ex), StandardCharsets.UTF_8)));
                send(ex, 200, api.request(path.substring(8), params));
            } else if (path.equals("/im")) {
                longPoll(ex, params);
            } else if (path.equals("/upload")) {
                upload(ex, params);
            } else if (path.equals("/authorize")) {
                authorize(ex, params);
            } else if (path.equals("/api.php")) {
                backend(ex, params);
            } else if (path.equals("/blank.html")) {
                ex.sendResponseHeaders(200, -1);
            } else if (path.startsWith("/img/") || path.startsWith("/captcha/")) {
                image(ex, path);
            } else {
                send(ex, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception e) {
            byte[] text = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, text.length);
            ex.getResponseBody().write(text);
        } finally {
            ex.close();
        }
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A form or query string; values are URL-decoded as UTF-8. */
    static Map<String, String> form(String text) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (text == null) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = String.valueOf(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** a_check: the events since ts, held up to `wait` seconds; failed 2 for an unknown key. */
    private void longPoll(HttpExchange ex, Map<String, String> params) throws Exception {
        VKStore s = store;
        if (!"a_check".equals(params.get("act")) || params.get("key") == null || !params.get("key").equals(s.lpKey)) {
            send(ex, 200, new JSONObject().put("failed", 2));
            return;
        }
        int ts = Integer.parseInt(params.get("ts"));
        if (ts > s.ts()) {
            send(ex, 200, new JSONObject().put("failed", 1).put("ts", s.ts()));
            return;
        }
        List<JSONArray> events = s.eventsSince(params.get("key"), ts, Math.min(90, Integer.parseInt(params.getOrDefault("wait", "25"))));
        if (!params.get("key").equals(s.lpKey)) {
            send(ex, 200, new JSONObject().put("failed", 2));
            return;
        }
        send(ex, 200, new JSONObject().put("ts", ts + events.size()).put("updates", new JSONArray(events)));
    }

    /** The multipart photo upload: its "photo" part becomes an upload that photos.save* takes. */
    private void upload(HttpExchange ex, Map<String, String> params) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = body(ex);
        byte[] file = type == null || !type.contains("boundary=") ? null : part(body, type.substring(type.indexOf("boundary=") + 9), "photo");
        if (file == null || file.length == 0) {
            send(ex, 200, new JSONObject().put("error", "ERR_UPLOAD_FILE_NOT_UPLOADED: photo is undefined"));
            return;
        }
        send(ex, 200, api.uploaded(Integer.parseInt(params.get("owner")), file));
    }

    /** The bytes of the named part of a multipart body. */
    static byte[] part(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = 0;
        while ((at = text.indexOf(delimiter, at)) != -1) {
            int headersEnd = text.indexOf("\r\n\r\n", at);
            if (headersEnd == -1) return null;
            String headers = text.substring(at, headersEnd);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (next == -1) return null;
            if (headers.contains("name=\"" + name + "\"")) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            at = next + 2;
        }
        return null;
    }

    /** Width and height of a PNG or JPEG, or 1280x960 when the bytes tell neither. */
    static int[] imageSize(byte[] b) {
        if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
            return new int[]{int32(b, 16), int32(b, 20)};
        }
        for (int i = 2; i + 9 < b.length; ) {
            if ((b[i] & 0xff) != 0xff) break;
            int marker = b[i + 1] & 0xff;
            if (marker >= 0xc0 && marker <= 0xc3) {
                return new int[]{((b[i + 7] & 0xff) << 8) | (b[i + 8] & 0xff), ((b[i + 5] & 0xff) << 8) | (b[i + 6] & 0xff)};
            }
            i += 2 + (((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff));
        }
        return new int[]{1280, 960};
    }

    private static int int32(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    /** The sign-in page: straight back to redirect_uri with a token for the data file's user. */
    private void authorize(HttpExchange ex, Map<String, String> params) throws IOException {
        String redirect = params.get("redirect_uri");
        if (redirect == null || params.get("client_id") == null) {
            send(ex, 400, "{\"error\":\"invalid_request\",\"error_description\":\"client_id and redirect_uri are required\"}");
            return;
        }
        String fragment = "token".equals(params.get("response_type"))
                ? "access_token=" + store.issueToken(store.me) + "&expires_in=0&user_id=" + store.me
                : "error=unsupported_response_type&error_description=response_type+must+be+token";
        ex.getResponseHeaders().set("Location", redirect + "#" + fragment);
        ex.sendResponseHeaders(302, -1);
    }

    /** The app's backend: "my" lists the user's sticker packs, "remove" drops one. */
    private void backend(HttpExchange ex, Map<String, String> params) throws Exception {
        VKStore s = store;
        synchronized (s) {
            int userId = Integer.parseInt(params.getOrDefault("vk_user_id", "0"));
            JSONArray packs = s.packs.get(userId);
            if (packs == null) s.packs.put(userId, packs = new JSONArray());
            switch (String.valueOf(params.get("method"))) {
                case "my":
                    send(ex, 200, new JSONObject().put("response", new JSONObject().put("count", packs.length()).put("items", packs)));
                    return;
                case "remove":
                    int packId = Integer.parseInt(params.getOrDefault("pack_id", "0"));
                    for (int i = 0; i < packs.length(); i++) {
                        if (Math.abs(packs.getJSONObject(i).getInt("id")) == packId) {
                            packs.remove(i);
                            send(ex, 200, new JSONObject().put("response", new JSONObject().put("count", packs.length())));
                            return;
                        }
                    }
                    send(ex, 200, new JSONObject().put("error", new JSONObject().put("error_code", 2).put("error_msg", "no such pack")));
                    return;
                default:
                    send(ex, 200, new JSONObject().put("error", new JSONObject().put("error_code", 1).put("error_msg", "unknown method")));
            }
        }
    }

    /** An uploaded photo's own bytes, or a small grey PNG for any other image the data names. */
    private void image(HttpExchange ex, String path) throws IOException {
        byte[] bytes = PNG;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^/img/photo-?\\d+_(\\d+)_").matcher(path);
        if (m.find() && store.uploads.containsKey(Integer.parseInt(m.group(1)))) bytes = store.uploads.get(Integer.parseInt(m.group(1)));
        ex.getResponseHeaders().set("Content-Type", bytes == PNG ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
    }

    /** A 1x1 grey PNG. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGPoAAAAigCJ/xNBzgAAAABJRU5ErkJggg==");
}
