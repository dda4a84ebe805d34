/*
 * A small replacement for the outside release server, for local runs and tests. Over HTTPS it
 * serves GET /api/v1/<app id>.json, a catalogue in the format Release.select reads with one release
 * "<version>-<code>" holding one asset android-universal-release.apk, and GET
 * /apps/<app id>/<version>-<code>/<asset> with the bytes of the APK file it was given; size and
 * SHA-256 are computed from that file at start. Every other request gets 404. It listens on the
 * loopback address; the app reaches it as releases.vendor.example through a hosts file
 * (-Djdk.net.hosts.file) and trusts its certificate through -Djavax.net.ssl.trustStore.
 *   java ReleaseServer.java --keystore server.p12 --password PW --apk app.apk --version 1.4.0
 *       --code 57 --app studio.beldavan.nutraide [--port 443]
 */
package releaseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
	private final HttpsServer server;

	private ReleaseServer(HttpsServer server) { this.server = server; }

	/** Starts serving; port 0 picks a free port (see port()), though the app only accepts 443. */
	public static ReleaseServer start(int port, String keystore, String password, File apk, String version,
			long code, String app) throws Exception {
		byte[] bytes = Files.readAllBytes(apk.toPath());
		String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		String id = version + "-" + code, name = "android-universal-release.apk";
		String path = "/apps/" + app + "/" + id + "/" + name;
		String catalogue = "{\"id\":" + quote(app) + ",\"latest\":" + quote(id) + ",\"releases\":[{\"id\":"
				+ quote(id) + ",\"version\":" + quote(version) + ",\"assets\":[{\"name\":" + quote(name)
				+ ",\"platform\":\"android\",\"channel\":\"release\",\"url\":" + quote(path)
				+ ",\"sha256\":\"" + sha256 + "\",\"size\":" + bytes.length + "}]}]}";
		Map<String, byte[]> bodies = new HashMap<>();
		bodies.put("/api/v1/" + app + ".json", catalogue.getBytes(StandardCharsets.UTF_8));
		bodies.put(path, bytes);

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream input = new FileInputStream(keystore)) { keys.load(input, password.toCharArray()); }
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> respond(exchange,
				"GET".equals(exchange.getRequestMethod()) ? bodies.get(exchange.getRequestURI().getRawPath()) : null));
		server.start();
		return new ReleaseServer(server);
	}

	private static void respond(HttpExchange exchange, byte[] body) throws IOException {
		try {
			boolean found = body != null;
			exchange.getResponseHeaders().set("Content-Type", !found ? "text/plain"
					: exchange.getRequestURI().getRawPath().endsWith(".json") ? "application/json"
					: "application/vnd.android.package-archive");
			if (!found) body = "Not found\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
		} finally { exchange.close(); }
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>(Map.of("--port", "443"));
		for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
		if (args.length % 2 != 0 || options.size() != 7 || !options.keySet().containsAll(List.of(
				"--keystore", "--password", "--apk", "--version", "--code", "--app"))) {
			System.err.println("usage: ReleaseServer --keystore FILE --password PW --apk FILE --version V"
					+ " --code N --app ID [--port 443]");
			System.exit(2);
		}
		ReleaseServer server = start(Integer.parseInt(options.get("--port")), options.get("--keystore"),
				options.get("--password"), new File(options.get("--apk")), options.get("--version"),
				Long.parseLong(options.get("--code")), options.get("--app"));
		System.out.println("Release server on port " + server.port() + ": /api/v1/" + options.get("--app") + ".json");
	}
}
