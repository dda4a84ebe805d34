/*
 * Network and file helpers for the updater: opening checked HTTPS connections, copying with size
 * and time limits, and hashing files. catalogue and download both go through open, which checks
 * the URL and the status, and through copy, which caps the bytes. download then reads the finished
 * file back through verify, the same check Download applies to cached APKs.
 */
package studio.beldavan.updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/** Bounded HTTPS reads and SHA-256 verification shared by update phases. */
final class Transfer {
    interface Progress { void update(int percent); }

    static HttpsURLConnection open(String value) throws IOException {
        Release.requireTrustedUrl(value);
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(value).openConnection();
        // Redirects are not followed, so a redirect response fails the 200 check instead of
        // leaving the checked host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000);
        // Asking for an uncompressed body makes the byte count match release.size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                throw new IOException("Unexpected HTTP status");
            return connection;
        } catch (IOException failure) { connection.disconnect(); throw failure; }
    }

    static String catalogue(String appId) throws Exception {
        HttpsURLConnection connection =
                open(Release.ORIGIN + "/api/v1/" + appId + ".json");
        try (InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Caps the catalogue at 1 MiB; expected -1 skips the length check and null skips
            // progress.
            copy(input, output, 1024L * 1024L, -1L, null);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally { connection.disconnect(); }
    }

    static void download(Release release, File target, Progress progress) throws Exception {
        HttpsURLConnection connection = open(release.url);
        try (InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(target)) {
            // The cap and the expected total are both release.size, so extra or missing bytes fail
            // before hashing.
            copy(input, output, release.size, release.size, progress);
        } finally { connection.disconnect(); }
        verify(target, release.size, release.sha256);
    }

    static void copy(InputStream input, OutputStream output, long limit,
            long expected, Progress progress) throws IOException {
        byte[] buffer = new byte[32 * 1024]; long total = 0; int read;
        int lastProgress = -1;
        // A ten-minute total limit, checked only after each read returns; a read that stalls is
        // ended by the 20 second read timeout.
        long deadline = System.nanoTime() + 10L * 60L * 1_000_000_000L;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            // Checked before writing, so the chunk that crosses the limit is never written.
            if (total > limit || System.nanoTime() > deadline) throw new IOException("Transfer limit exceeded");
            output.write(buffer, 0, read);
            // For 50 MiB received of 200 MiB expected this gives 25; progress is reported only
            // when the whole percent changes.
            int percent = expected > 0 ? (int) (total * 100L / expected) : 0;
            if (progress != null && percent != lastProgress) {
                progress.update(percent);
                lastProgress = percent;
            }
        }
        if (expected >= 0 && total != expected) throw new IOException("Truncated download");
    }

    static void verify(File target, long expectedSize, String expected) throws Exception {
        // The cheap size check runs before hashing the whole file.
        if (target.length() != expectedSize) throw new IOException("Wrong size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(target)) {
            byte[] buffer = new byte[32 * 1024]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        // Builds lowercase hex, compared ignoring case because the catalogue may use either case.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!actual.toString().equalsIgnoreCase(expected)) throw new IOException("Checksum mismatch");
    }
}
