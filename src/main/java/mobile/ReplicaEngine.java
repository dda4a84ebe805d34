/*
 * The app's own sync engine behind mobile.Replica. A Replica proxy names its engine by refnum;
 * the static registry below maps refnums to live engines.
 *
 * State: an outbox of local ops not yet held by the server, and the confirmed log of every
 * household op the server returned, in server order, with the cursor to ask from next time.
 * An engine opened on a directory keeps that state in files there, so it survives a restart:
 *   state.json      {"server","code","cursor","log","outbox":[op...]}, replaced atomically
 *   confirmed-N.log one confirmed op per line, append-only; N changes when the pairing changes
 *
 * An op is {"record","id","kind","field","value" (JSON text),"replaces":[version ids]}. view()
 * replays the confirmed log and then the outbox with the Store's rule: an op removes the versions
 * it replaces and any earlier copy of itself, then appends {id, value}. Two devices that changed
 * one field independently thus end with two versions, and a later op replacing both resolves it.
 *
 * Wire format of sync(): POST <server>/api/v1/replica/sync with {"code","since","ops":[outbox]},
 * reply {"ops":[every household op after since, in server order],"cursor":n}.
 */
package mobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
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

    /** Closes and unregisters the engine under refnum; closing twice does nothing. */
    static void release(int refnum) {
        ReplicaEngine engine;
        synchronized (engines) { engine = engines.remove(refnum); }
        if (engine != null) engine.close();
    }

    private static int register(ReplicaEngine engine) {
        int refnum = nextRefnum.getAndIncrement();
        synchronized (engines) { engines.put(refnum, engine); }
        return refnum;
    }

    private final File dir;
    private String server = "";
    private String code = "";
    private long cursor = 0;
    private int log = 0;
    private final List<JSONObject> outbox = new ArrayList<>();
    private final Set<String> confirmedIds = new HashSet<>();
    /** Confirmed state: record id -> kind and field -> versions. */
    private final Map<String, Rec> confirmed = new LinkedHashMap<>();
    private boolean closed;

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
                code = state.optString("code");
                cursor = state.optLong("cursor");
                log = state.optInt("log");
                JSONArray box = state.optJSONArray("outbox");
                for (int i = 0; box != null && i < box.length(); i++) outbox.add(box.optJSONObject(i));
            }
            File logFile = logFile();
            if (logFile.isFile()) {
                String text = read(logFile);
                int end = text.lastIndexOf('\n') + 1;
                if (end < text.length()) {
                    // Drops a line cut short by a crash and asks for the whole log again next
                    // time; ops already held are skipped by id.
                    try (RandomAccessFile file = new RandomAccessFile(logFile, "rw")) {
                        file.setLength(text.substring(0, end).getBytes(StandardCharsets.UTF_8).length);
                    }
                    cursor = 0;
                }
                for (String line : text.substring(0, end).split("\n")) {
                    if (!line.isEmpty()) confirm(new JSONObject(line));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("replica_unreadable", e);
        }
    }

    /** Appends the ops of a JSON array to the outbox. Ops already held are skipped. */
    synchronized void apply(String ops) throws Exception {
        live();
        JSONArray array = new JSONArray(ops);
        List<JSONObject> added = new ArrayList<>();
        Set<String> queued = new HashSet<>();
        for (JSONObject op : outbox) queued.add(op.optString("id"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject op = valid(array.optJSONObject(i));
            if (op == null) throw new IllegalArgumentException("bad_op");
            if (confirmedIds.contains(op.optString("id")) || !queued.add(op.optString("id"))) continue;
            added.add(op);
        }
        if (added.isEmpty()) return;
        outbox.addAll(added);
        try {
            save();
        } catch (IOException e) {
            outbox.subList(outbox.size() - added.size(), outbox.size()).clear();
            throw e;
        }
    }

    /** Stores the server and pairing code. A different pairing starts the confirmed log anew. */
    synchronized void connect(String serverURL, String pairingCode) throws Exception {
        live();
        String base = serverURL == null ? "" : serverURL.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        URL url = new URL(base);
        if (!"https".equals(url.getProtocol())) throw new IllegalArgumentException("https_required");
        if (pairingCode == null || pairingCode.trim().isEmpty()) throw new IllegalArgumentException("code_required");
        String pair = pairingCode.trim();
        if (base.equals(server) && pair.equals(code)) return;
        File old = logFile();
        server = base;
        code = pair;
        cursor = 0;
        log++;
        confirmed.clear();
        confirmedIds.clear();
        save();
        if (dir != null && old.isFile() && !old.delete()) old.deleteOnExit();
        // Outbox ops stay queued: they are sent to the new pairing on the next sync.
    }

    /**
     * Sends the outbox and fetches every household op after the cursor. Returns true when the
     * server holds everything sent. Network and HTTP errors throw.
     */
    synchronized boolean sync() throws Exception {
        live();
        if (server.isEmpty() || code.isEmpty()) throw new IllegalStateException("not_connected");
        JSONObject body = new JSONObject()
                .put("code", code).put("since", cursor).put("ops", new JSONArray(outbox));
        JSONObject reply = post(server + "/api/v1/replica/sync", body);
        JSONArray ops = reply.getJSONArray("ops");
        long next = reply.getLong("cursor");
        StringBuilder lines = new StringBuilder();
        List<JSONObject> fresh = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = valid(ops.optJSONObject(i));
            if (op == null) throw new IOException("bad_reply");
            if (confirmedIds.contains(op.optString("id")) || !seen.add(op.optString("id"))) continue;
            fresh.add(op);
            lines.append(op).append('\n');
        }
        if (dir != null && lines.length() > 0) {
            try (FileOutputStream out = new FileOutputStream(logFile(), true)) {
                out.write(lines.toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
        }
        for (JSONObject op : fresh) confirm(op);
        cursor = next;
        outbox.removeIf(op -> confirmedIds.contains(op.optString("id")));
        save();
        return outbox.isEmpty();
    }

    /** {"records":[{id,kind,fields:{field:[{id,value}]}}],"pending":outbox size}. */
    synchronized String view() throws Exception {
        live();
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

    synchronized void close() {
        closed = true;
    }

    private void live() {
        if (closed) throw new IllegalStateException("replica_closed");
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

    /** The op if it has the shape of one, else null. */
    private static JSONObject valid(JSONObject op) {
        if (op == null) return null;
        for (String key : new String[] {"id", "record", "field", "value"}) {
            if (!(op.opt(key) instanceof String)) return null;
        }
        if (op.optString("id").isEmpty() || op.has("kind") && !(op.opt("kind") instanceof String)) return null;
        if (op.has("replaces") && op.optJSONArray("replaces") == null) return null;
        return op;
    }

    private File logFile() {
        return new File(dir, "confirmed-" + log + ".log");
    }

    private void save() throws IOException, JSONException {
        if (dir == null) return;
        JSONObject state = new JSONObject().put("server", server).put("code", code)
                .put("cursor", cursor).put("log", log).put("outbox", new JSONArray(outbox));
        File temp = new File(dir, "state.json.tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        // rename(2) replaces the old file atomically, so a crash leaves one whole state or the other.
        if (!temp.renameTo(new File(dir, "state.json"))) throw new IOException("replica_save");
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return text(in);
        }
    }

    private static JSONObject post(String address, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(35_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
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
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) >= 0; ) out.write(chunk, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
