/*
 * Picks the Android artifact to install from the parsed JSON catalogue and checks its metadata
 * before any download begins. select finds the latest release id, takes its version code from the
 * id, builds the asset names it accepts in order of preference and returns the first match with a
 * checked URL, checksum and size. It returns null when nothing newer or suitable exists and throws
 * on metadata that does not match. requireTrustedUrl checks every URL Transfer opens.
 */
package studio.beldavan.updater;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** An Android release selected from the catalogue. */
final class Release {
    static final String ORIGIN = "https://releases.vendor.example";
    final String version;
    final long code;
    final String url;
    final String sha256;
    final long size;

    Release(String version, long code, String url, String sha256, long size) {
        this.version = version; this.code = code; this.url = url;
        this.sha256 = sha256; this.size = size;
    }

    /** Returns only a newer artifact matching this applicationId and ABI. */
    static Release select(JSONObject catalogue, String expectedApp, String flavour,
            String buildType, List<String> abis, long currentCode) throws Exception {
        if (!expectedApp.equals(catalogue.getString("id"))) {
            throw new IllegalArgumentException("Wrong app");
        }
        // A per-platform map, when present, takes precedence and its android entry is used;
        // otherwise the top-level latest id applies.
        JSONObject latestPlatform = catalogue.optJSONObject("latestByPlatform");
        String latestId = latestPlatform == null ? catalogue.getString("latest")
                : latestPlatform.optString("android", "");
        JSONArray releases = catalogue.getJSONArray("releases");
        for (int index = 0; index < releases.length(); index += 1) {
            JSONObject release = releases.getJSONObject(index);
            if (!latestId.equals(release.getString("id"))) continue;
            String version = release.getString("version");
            // The id must be the version, a hyphen and digits; for version 1.4.0 the id 1.4.0-57
            // gives code 57.
            if (!latestId.matches(Pattern.quote(version) + "-[0-9]+")) return null;
            long code = Long.parseLong(latestId.substring(version.length() + 1));
            if (code <= currentCode) return null;
            // With no flavour, buildType release and abis [arm64-v8a] the names tried are
            // android-arm64-release.apk, android-universal-release.apk, then android-release.apk;
            // device ABIs are tried first, in the order given.
            String prefix = "android-" + (flavour.isEmpty() ? "" : flavour + "-");
            List<String> names = new ArrayList<>();
            for (String abi : abis) {
                if ("arm64-v8a".equals(abi)) names.add(prefix + "arm64-" + buildType + ".apk");
                else if ("x86_64".equals(abi)) names.add(prefix + "x64-" + buildType + ".apk");
            }
            names.add(prefix + "universal-" + buildType + ".apk");
            if (flavour.isEmpty()) names.add(prefix + buildType + ".apk");
            JSONArray assets = release.getJSONArray("assets");
            // The outer loop runs over names, so name preference decides the result, not the order
            // of assets.
            for (String name : names) {
                for (int asset = 0; asset < assets.length(); asset += 1) {
                    JSONObject candidate = assets.getJSONObject(asset);
                    if (name.equals(candidate.getString("name"))
                            && "android".equals(candidate.getString("platform"))
                            && buildType.equals(candidate.getString("channel"))) {
                        String path = "/apps/" + expectedApp + "/" + latestId + "/" + name;
                        String url = candidate.getString("url");
                        // Only the expected path, either relative or joined to ORIGIN, is
                        // accepted; the Release always stores the absolute form.
                        if (!url.equals(path) && !url.equals(ORIGIN + path)) {
                            throw new IllegalArgumentException("Untrusted URL");
                        }
                        String checksum = candidate.getString("sha256");
                        long size = candidate.getLong("size");
                        // Needs a 64-digit hex SHA-256 and a size from 1 byte to 1 GiB, which
                        // Transfer then enforces.
                        if (!checksum.matches("[a-fA-F0-9]{64}") || size <= 0 || size > 1024L * 1024L * 1024L) {
                            throw new IllegalArgumentException("Invalid integrity metadata");
                        }
                        return new Release(version, code, ORIGIN + path, checksum, size);
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Requires https, the fixed release host, no user info, no explicit port and no fragment;
     * paths and queries are not checked here.
     */
    static void requireTrustedUrl(String value) {
        URI uri = URI.create(value);
        if (!"https".equals(uri.getScheme()) || !"releases.vendor.example".equals(uri.getHost())
                || uri.getRawUserInfo() != null || uri.getPort() != -1
                || uri.getRawFragment() != null) throw new IllegalArgumentException("Untrusted endpoint");
    }
}
