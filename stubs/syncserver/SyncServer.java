/*
 * A small working replacement for the outside sync server, for local runs and tests. HTTPS on
 * 127.0.0.1 (TLS from a PKCS12 keystore), POST JSON under /api/v1/. Everything (households,
 * invites, pairing codes, tokens, ops, photos) is kept in memory and answers come only from what
 * it was sent. Photo import keeps the photo as an upload does and returns an empty draft carrying
 * its id: reading text off a photo is beyond it.
 *   java syncserver.SyncServer --port N --keystore FILE --password PW
 * Needs org.json on the classpath.
 */
package syncserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class SyncServer {
    static final class Household {
        final List<JSONObject> ops = new ArrayList<>();
        final Set<String> ids = new HashSet<>();
        final Map<String, byte[]> photos = new HashMap<>();
    }

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String code) { super(code); this.status = status; }
    }

    private static final SecureRandom random = new SecureRandom();
    private final Map<String, Household> invites = new HashMap<>(), codes = new HashMap<>(), tokens = new HashMap<>();
    private final HttpsServer server;

    private SyncServer(HttpsServer server) { this.server = server; }

    public static SyncServer start(int port, String keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        SyncServer sync = new SyncServer(https);
        https.createContext("/api/v1/", sync::handle);
        https.setExecutor(Executors.newFixedThreadPool(8));
        https.start();
        return sync;
    }

    /** Creates a new household and returns its first invite. */
    public synchronized String firstInvite() { return invite(new Household()); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private String invite(Household household) {
        String invite = secret(10);
        invites.put(invite, household);
        return invite;
    }

    private static String secret(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new Fail(405, "method_not_allowed");
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            String endpoint = ex.getRequestURI().getPath().substring("/api/v1/".length());
            String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
            reply = answer(endpoint, body, auth.startsWith("Bearer ") ? auth.substring(7).trim() : "");
        } catch (Fail f) {
            status = f.status;
            reply = new JSONObject(Collections.singletonMap("code", f.getMessage()));
        } catch (RuntimeException | JSONException e) { // bad JSON or a missing or mistyped member
            status = 400;
            reply = new JSONObject(Collections.singletonMap("code", "bad_request"));
        }
        byte[] out = reply.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    private JSONObject answer(String endpoint, JSONObject body, String token) throws JSONException {
        switch (endpoint) {
            case "redeem": synchronized (this) {
                Household h = invites.remove(body.getString("invite").trim());
                if (h == null) throw new Fail(401, "unknown_invite");
                String code = secret(12);
                codes.put(code, h);
                return new JSONObject().put("code", code);
            }
            case "session": synchronized (this) {
                Household h = codes.get(body.getString("code").trim());
                if (h == null) throw new Fail(401, "unknown_code");
                String session = secret(32);
                tokens.put(session, h);
                return new JSONObject().put("token", session);
            }
            default: break;
        }
        Household h;
        synchronized (this) { h = tokens.get(token); }
        if (h == null) throw new Fail(401, "unauthorized");
        switch (endpoint) {
            case "replica/sync": synchronized (this) {
                JSONArray ops = body.optJSONArray("ops");
                for (int i = 0; ops != null && i < ops.length(); i++) {
                    if (h.ids.add(ops.getJSONObject(i).getString("id"))) h.ops.add(ops.getJSONObject(i));
                }
                int since = (int) Math.max(0, Math.min(body.optLong("since"), h.ops.size()));
                return new JSONObject().put("ops", new JSONArray(h.ops.subList(since, h.ops.size())))
                        .put("cursor", h.ops.size());
            }
            case "invite": synchronized (this) { return new JSONObject().put("invite", invite(h)); }
            case "recipe-photo/upload": return new JSONObject().put("id", keep(h, body.getString("data")));
            case "recipe-photo/read": {
                byte[] data;
                synchronized (this) { data = h.photos.get(body.getString("id")); }
                if (data == null) throw new Fail(404, "not_found");
                return new JSONObject().put("data", Base64.getEncoder().encodeToString(data));
            }
            case "import/link": return link(body.getString("url").trim());
            case "import/photo": return draft("").put("photo", keep(h, body.getString("data")));
            default: throw new Fail(404, "not_found");
        }
    }

    /** Stores a Base64 photo in the household under its SHA-256, which it returns as the id. */
    private String keep(Household h, String base64) {
        byte[] data = Base64.getMimeDecoder().decode(base64);
        String id = sha256(data);
        synchronized (this) { h.photos.put(id, data); }
        return id;
    }

    private static JSONObject draft(String title) throws JSONException {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("title", title)
                .put("lines", new JSONArray()).put("steps", new JSONArray()).put("draft", true);
    }

    /** Reads a page's schema.org Recipe JSON-LD, or failing that its title, into a draft. */
    private static JSONObject link(String url) throws JSONException {
        String page;
        try {
            URL address = new URL(url);
            if (!address.getProtocol().matches("https?")) throw new IOException();
            HttpURLConnection c = (HttpURLConnection) address.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            if (c.getResponseCode() / 100 != 2) throw new IOException();
            try (InputStream in = c.getInputStream()) {
                page = new String(in.readNBytes(4 << 20), UTF_8);
            }
        } catch (IOException | RuntimeException e) {
            throw new Fail(422, "link_unreadable");
        }
        Matcher m = Pattern.compile("<script[^>]*application/ld\\+json[^>]*>(.*?)</script>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
        while (m.find()) {
            JSONObject recipe;
            try { recipe = recipe(new JSONTokener(m.group(1).trim()).nextValue()); }
            catch (RuntimeException e) { continue; }
            if (recipe == null) continue;
            JSONObject draft = draft(clean(recipe.optString("name"))).put("source", url);
            Object yield = recipe.opt("recipeYield");
            if (yield instanceof JSONArray) yield = ((JSONArray) yield).opt(0);
            Matcher n = Pattern.compile("\\d+(?:[.,]\\d+)?").matcher(yield == null ? "" : yield.toString());
            draft.put("yield", n.find() ? Double.parseDouble(n.group().replace(',', '.')) : 1);
            JSONArray ingredients = recipe.optJSONArray("recipeIngredient");
            for (int i = 0; ingredients != null && i < ingredients.length(); i++) {
                String text = clean(ingredients.optString(i));
                if (!text.isEmpty()) draft.getJSONArray("lines").put(line(text)
                        .put("id", "l" + (draft.getJSONArray("lines").length() + 1)));
            }
            steps(recipe.opt("recipeInstructions"), draft.getJSONArray("steps"));
            return draft;
        }
        m = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
        String title = m.find() ? clean(m.group(1)) : "";
        if (title.isEmpty()) throw new Fail(422, "link_unreadable");
        return draft(title).put("yield", 1).put("source", url);
    }

    /**
     * A leading amount becomes "qty", a unit of the editor's right after it "unit" ("piece" when
     * there is none), the rest "text"; a line with no amount is to taste.
     */
    private static JSONObject line(String text) throws JSONException {
        Matcher m = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(?:(g|kg|ml|l|tsp|tbsp|piece)\\b)?\\s*(.*)",
                Pattern.DOTALL).matcher(text);
        if (!m.matches()) return new JSONObject().put("text", text).put("toTaste", true);
        return new JSONObject().put("qty", Double.parseDouble(m.group(1).replace(',', '.')))
                .put("unit", m.group(2) == null ? "piece" : m.group(2)).put("text", m.group(3));
    }

    private static JSONObject recipe(Object node) throws JSONException {
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                JSONObject r = recipe(((JSONArray) node).opt(i));
                if (r != null) return r;
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            Object type = o.opt("@type");
            if ("Recipe".equals(type) || type instanceof JSONArray && type.toString().contains("\"Recipe\"")) return o;
            return recipe(o.opt("@graph"));
        }
        return null;
    }

    private static void steps(Object node, JSONArray out) throws JSONException {
        if (node instanceof String) {
            for (String line : clean((String) node).split("\\s*\\n\\s*")) if (!line.isEmpty()) out.put(line);
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) steps(((JSONArray) node).opt(i), out);
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            if (o.has("itemListElement")) steps(o.opt("itemListElement"), out);
            else steps(o.optString("text", o.optString("name")), out);
        }
    }

    /** Strips tags and decodes the common HTML entities. */
    private static String clean(String text) {
        text = text.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">");
        Matcher m = Pattern.compile("&#(?:(\\d{1,6})|[xX]([0-9a-fA-F]{1,5}));").matcher(text);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(new String(Character.toChars(
                m.group(1) != null ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2), 16)))));
        m.appendTail(b);
        return b.toString().replace("&amp;", "&").replaceAll("[ \\t\\r]+", " ").replaceAll(" ?\\n ?", "\n").trim();
    }

    private static String sha256(byte[] data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        if (!opts.containsKey("--keystore") || !opts.containsKey("--password")) {
            System.err.println("usage: SyncServer --port N --keystore FILE --password PW");
            System.exit(2);
        }
        SyncServer sync = start(Integer.parseInt(opts.getOrDefault("--port", "8443")),
                opts.get("--keystore"), opts.get("--password"));
        System.out.println("sync server on https://127.0.0.1:" + sync.port());
        System.out.println("invite " + sync.firstInvite());
    }
}
