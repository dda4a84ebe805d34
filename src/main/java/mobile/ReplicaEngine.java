/*
 * The app's own sync engine behind mobile.Replica. A Replica proxy names its engine by refnum;
 * the static registry below maps refnums to live engines.
 *
 * State: an outbox of local ops not yet held by the server, and every household op the server
 * returned, with the cursor to ask from next time. An engine opened on a directory keeps the
 * session and the outbox in state.json there, {"server","token","outbox":[op...]}, so they
 * survive a restart; the first sync after it asks the server for every op again.
 *
 * An op is {"record","id","kind","field","value" (JSON text),"replaces":[version ids]}. view()
 * replays the confirmed ops and then the outbox with the Store's rule: an op removes the versions
 * it replaces and any earlier copy of itself, then appends {id, value}. Two devices that changed
 * one field independently thus end with two versions, and a later op replacing both resolves it.
 *
 * Wire format of sync(): POST <server>/api/v1/replica/sync with {"since","ops":[outbox]} and the
 * session token as its Bearer authorization, reply {"ops":[every household op after since, in
 * server order],"cursor":n}.
 */
package mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReplicaEngine {
    private static final Map<Integer, ReplicaEngine> engines = new HashMap<>();
    private static final AtomicInteger nextRefnum = new AtomicInteger(1);

    /** Opens (or creates) the engine kept under the directory path and wraps it in a proxy. */
    static Replica open(String path) throws Exception {
        ReplicaEngine engine = new ReplicaEngine(new File(path));
        return new Replica(register(engine));
    }

    /** Creates an engine kept in memory only and returns its refnum. */
    static int create() {
        return register(new ReplicaEngine(null));
    }

    /** The live engine registered under refnum. */
    static ReplicaEngine get(int refnum) {
        synchronized (engines) {
            ReplicaEngine engine = engines.get(refnum);
            if (engine == null) throw new IllegalStateException("replica_closed");
            return engine;
        }
    }

    /** Unregisters the engine under refnum; closing twice does nothing. */
    static void release(int refnum) {
        synchronized (engines) { engines.remove(refnum); }
    }

    private static int register(ReplicaEngine engine) {
        int refnum = nextRefnum.getAndIncrement();
        synchronized (engines) { engines.put(refnum, engine); }
        return refnum;
    }

    private final File dir;
    private String server = "";
    private String token = "";
    private long cursor = 0;
    private final List<JSONObject> outbox = new ArrayList<>();
    private final Set<String> confirmedIds = new HashSet<>();
    /** Confirmed state: record id -> kind and field -> versions. */
    private final Map<String, Rec> confirmed = new LinkedHashMap<>();

    private static final class Rec {
        String kind;
        final Map<String, List<String[]>> fields = new LinkedHashMap<>();
    }

    private ReplicaEngine(File dir) {
        this.dir = dir;
        if (dir == null) return;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("replica_dir");
            File stateFile = new File(dir, "state.json");
            if (stateFile.isFile()) {
                JSONObject state = new JSONObject(read(stateFile));
                server = state.optString("server");
                token = state.optString("token");
                JSONArray box = state.optJSONArray("outbox");
                for (int i = 0; box != null && i < box.length(); i++) outbox.add(box.optJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("replica_unreadable", e);
        }
    }

    /** Appends the ops of a JSON array to the outbox. Ops already held are skipped. */
    synchronized void apply(String ops) throws Exception {
        JSONArray array = new JSONArray(ops);
        List<JSONObject> added = new ArrayList<>();
        Set<String> queued = new HashSet<>();
        for (JSONObject op : outbox) queued.add(op.optString("id"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject op = array.getJSONObject(i);
            if (confirmedIds.contains(op.optString("id")) || !queued.add(op.optString("id"))) continue;
            added.add(op);
        }
        if (added.isEmpty()) return;
        outbox.addAll(added);
        save();
    }

    /** Stores the server and session token. A different session starts the confirmed ops anew. */
    synchronized void connect(String serverURL, String sessionToken) throws Exception {
        if (serverURL.equals(server) && sessionToken.equals(token)) return;
        server = serverURL;
        token = sessionToken;
        cursor = 0;
        confirmed.clear();
        confirmedIds.clear();
        save();
        // Outbox ops stay queued: they are sent to the new session on the next sync.
    }

    /**
     * Sends the outbox and fetches every household op after the cursor. Returns true when the
     * server holds everything sent. Network and HTTP errors throw.
     */
    synchronized boolean sync() throws Exception {
        if (server.isEmpty() || token.isEmpty()) throw new IllegalStateException("not_connected");
        JSONObject body = new JSONObject().put("since", cursor).put("ops", new JSONArray(outbox));
        JSONObject reply = post(server + "/api/v1/replica/sync", body, token);
        JSONArray ops = reply.getJSONArray("ops");
        for (int i = 0; i < ops.length(); i++) confirm(ops.getJSONObject(i));
        cursor = reply.getLong("cursor");
        outbox.removeIf(op -> confirmedIds.contains(op.optString("id")));
        save();
        return outbox.isEmpty();
    }

    /** {"records":[{id,kind,fields:{field:[{id,value}]}}],"pending":outbox size}. */
    synchronized String view() throws Exception {
        Map<String, Rec> state = new LinkedHashMap<>();
        for (Map.Entry<String, Rec> entry : confirmed.entrySet()) {
            Rec copy = new Rec();
            copy.kind = entry.getValue().kind;
            for (Map.Entry<String, List<String[]>> f : entry.getValue().fields.entrySet()) {
                copy.fields.put(f.getKey(), new ArrayList<>(f.getValue()));
            }
            state.put(entry.getKey(), copy);
        }
        for (JSONObject op : outbox) project(state, op);
        JSONArray records = new JSONArray();
        for (Map.Entry<String, Rec> entry : state.entrySet()) {
            JSONObject fields = new JSONObject();
            for (Map.Entry<String, List<String[]>> f : entry.getValue().fields.entrySet()) {
                JSONArray versions = new JSONArray();
                for (String[] v : f.getValue()) versions.put(new JSONObject().put("id", v[0]).put("value", v[1]));
                fields.put(f.getKey(), versions);
            }
            records.put(new JSONObject().put("id", entry.getKey())
                    .put("kind", entry.getValue().kind).put("fields", fields));
        }
        return new JSONObject().put("records", records).put("pending", outbox.size()).toString();
    }

    private void confirm(JSONObject op) {
        if (!confirmedIds.add(op.optString("id"))) return;
        project(confirmed, op);
    }

    /** The Store's rule: drop replaced versions and earlier copies of the op, then append it. */
    private static void project(Map<String, Rec> state, JSONObject op) {
        Rec rec = state.computeIfAbsent(op.optString("record"), k -> new Rec());
        rec.kind = op.optString("kind");
        List<String[]> versions = rec.fields.computeIfAbsent(op.optString("field"), k -> new ArrayList<>());
        Set<String> drop = new HashSet<>();
        JSONArray replaces = op.optJSONArray("replaces");
        for (int i = 0; replaces != null && i < replaces.length(); i++) drop.add(replaces.optString(i));
        drop.add(op.optString("id"));
        versions.removeIf(v -> drop.contains(v[0]));
        versions.add(new String[] {op.optString("id"), op.optString("value")});
    }

    private void save() throws IOException, JSONException {
        if (dir == null) return;
        JSONObject state = new JSONObject().put("server", server).put("token", token)
                .put("outbox", new JSONArray(outbox));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "state.json"))) {
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return text(in);
        }
    }

    private static JSONObject post(String address, JSONObject body, String token)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(35_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                String message = "";
                try (InputStream err = connection.getErrorStream()) {
                    if (err != null) message = new JSONObject(text(err)).optString("code");
                } catch (RuntimeException | JSONException ignored) {
                    // Not JSON: fall back to the status below.
                }
                throw new IOException(message.isEmpty() ? "http_" + status : message);
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(text(in));
            } catch (RuntimeException | JSONException e) {
                throw new IOException("bad_reply", e);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String text(InputStream in) throws IOException {
        return new String(Mobile.readAll(in), StandardCharsets.UTF_8);
    }
}
