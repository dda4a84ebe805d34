/*
 * Downloads one release APK in the background, checks it and keeps it in the app cache, holding
 * the result in a single shared instance so a recreated activity picks up the same work. obtain
 * starts or reuses that instance and queues run on CamilleUpdater.IO. run moves state from
 * downloading to verifying and then to ready or failed. The only screen attached is held weakly
 * and redrawn on the main thread after each change. validate compares the APK's package metadata
 * and signers with the installed app.
 */
package studio.beldavan.updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;

/** Owns a verified in-app download across Activity recreation. */
final class Download {
    /**
     * Guarded by the class lock in obtain; run and the activity only read it through the instance.
     */
    static Download current;

    private WeakReference<UpdateActivity> observer = new WeakReference<>(null);
    final Release release;
    /**
     * Written on the IO thread and read on the main thread, so volatile; the values are
     * downloading, verifying, ready and failed.
     */
    volatile String state = "downloading";
    volatile int percent;

    private Download(Release release) { this.release = release; }

    static synchronized Download obtain(Context context, Release release) {
        Download active = current;
        // Reuses the same artifact, matched by checksum, while it is in progress or ready; a
        // failed or different release starts over.
        if (active != null && active.release.sha256.equals(release.sha256)
                && !"failed".equals(active.state)) return active;
        Download created = new Download(release);
        current = created;
        // Only the application context goes to the worker, so a finished activity is not kept
        // alive by the task.
        Context app = context.getApplicationContext();
        CamilleUpdater.IO.execute(() -> created.run(app));
        return created;
    }

    void observe(UpdateActivity activity) { observer = new WeakReference<>(activity); }
    void detach(UpdateActivity activity) { if (observer.get() == activity) observer.clear(); }
    /**
     * Posts to the main thread because progress and state changes come from the IO thread; a
     * missing screen is skipped.
     */
    private void changed() { CamilleUpdater.MAIN.post(() -> { UpdateActivity a = observer.get(); if (a != null) a.render(); }); }

    private void run(Context context) {
        File directory = new File(context.getCacheDir(), "camille-updater");
        File download = new File(directory, "update.part");
        File apk = new File(directory, "update.apk");
        boolean cached = false;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create cache");
            // A complete APK left by an earlier run is reused only if its size and SHA-256 still
            // match; otherwise it is deleted and fetched again.
            if (apk.isFile()) {
                try { Transfer.verify(apk, release.size, release.sha256); cached = true; }
                catch (Exception ignored) { if (!apk.delete()) throw new IOException("Cannot clear cache"); }
            }
            if (!cached) Transfer.download(release, download, value -> { percent = value; changed(); });
            state = "verifying"; changed();
            validate(context, cached ? apk : download, release);
            // The partial file is renamed only after validation, so update.apk always holds an APK
            // that has passed validate.
            if (!cached && !download.renameTo(apk)) throw new IOException("Cannot save update");
            state = "ready";
        } catch (Exception ignored) {
            // Any failure clears both files so the next attempt starts clean, and failed lets
            // obtain create a new Download.
            download.delete(); apk.delete(); state = "failed";
        }
        changed();
    }

    /**
     * Throws unless the archive is this app, has exactly the release's version code and name, is
     * newer than the installed version code, and can run on this SDK.
     */
    static void validate(Context context, File apk, Release release) throws Exception {
        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || CamilleUpdater.code(archive) != release.code
                || CamilleUpdater.code(archive) <= CamilleUpdater.code(installed)
                || !release.version.equals(archive.versionName) || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) throw new IOException("Incompatible update");
        Signature[] nextSigners = Build.VERSION.SDK_INT >= 28 ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        Signature[] activeSigners = Build.VERSION.SDK_INT >= 28 ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Signer sets must be equal ignoring order, with at least one signer; API 28+ reads
        // signingInfo and older releases read signatures.
        if (nextSigners == null || activeSigners == null || nextSigners.length == 0
                || !new HashSet<>(Arrays.asList(nextSigners))
                .equals(new HashSet<>(Arrays.asList(activeSigners)))) throw new IOException("Signing certificate mismatch");
    }
}
