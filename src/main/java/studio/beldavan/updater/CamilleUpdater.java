/*
 * Runs update checks from activity lifecycle callbacks. When the chosen prompt activity resumes, a
 * catalogue lookup runs on the single IO thread and its result is posted to the main thread, where
 * a dialog offers the newer release. Accepting repeats the lookup and launches UpdateActivity with
 * the fresh release in extras. Mutable fields are changed only on the main thread; foreground
 * holds the resumed prompt activity weakly, and pausing it clears foreground and dismisses the
 * dialog.
 */
package studio.beldavan.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CamilleUpdater implements Application.ActivityLifecycleCallbacks {
	/**
	 * A single thread runs lookups from check and downloadLatest one after another.
	 */
	static final ExecutorService IO = Executors.newSingleThreadExecutor();
	static final Handler MAIN = new Handler(Looper.getMainLooper());

	private static CamilleUpdater instance;

	static void initialize(Application application) {
		// Registers at most once, and only when an app id is configured; otherwise instance stays
		// null and checkNow returns without doing anything.
		if (instance == null && !application.getString(R.string.camille_update_app_id).isEmpty()) application.registerActivityLifecycleCallbacks(instance = new CamilleUpdater(application));
	}

	/**
	 * getLongVersionCode exists from API 28; older versions have only the int versionCode.
	 */
	static long code(PackageInfo packageInfo) {
		if (Build.VERSION.SDK_INT >= 28) return packageInfo.getLongVersionCode();
		return packageInfo.versionCode;
	}

	private final Application app;
	private final Lookup lookup;
	/**
	 * Weak so the long-lived callback object never keeps a paused activity alive.
	 */
	private WeakReference<Activity> foreground = new WeakReference<>(null);
	/**
	 * checking blocks overlapping lookups; manualCheck makes the next result be reported by toast
	 * even when no update is found.
	 */
	private boolean checking, manualCheck;
	private AlertDialog dialog;
	private Release available;

	/**
	 * The lookup is injected so the catalogue source can be replaced; the private constructor
	 * supplies latest.
	 */
	CamilleUpdater(Application application, Lookup lookup) {
		this.app = application;
		this.lookup = lookup;
		// Clear stored snooze and check-scheduling state.
		application.getSharedPreferences("camille-updater", Context.MODE_PRIVATE)
				.edit().remove("snooze").remove("nextCheck").remove("nextCheckV2").apply();
	}

	private CamilleUpdater(Application application) {
		this(application, () -> latest(application));
	}

	@Override public void onActivityResumed(Activity activity) {
		String prompt = app.getString(R.string.camille_update_prompt_activity);
		// With no prompt activity configured, only the launcher activity triggers checks;
		// otherwise only the activity whose class name equals the configured string.
		if (prompt.isEmpty()) {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			if (launch == null || !activity.getComponentName().equals(launch.getComponent())) return;
		} else if (!prompt.equals(activity.getComponentName().getClassName())) return;
		foreground = new WeakReference<>(activity);
		// Every resume of that activity checks again unless a lookup is running or a dialog is
		// showing.
		if (!checking && dialog == null) check();
	}

	/** Starts a user-requested check and reports its outcome. */
	public static void checkNow(Activity activity) {
		// Initializing here lets a manual check work even if the provider has not registered the
		// instance.
		initialize(activity.getApplication());
		if (instance == null) return;
		instance.foreground = new WeakReference<>(activity);
		instance.manualCheck = true;
		Toast.makeText(activity, R.string.camille_update_checking, Toast.LENGTH_SHORT).show();
		// If a lookup is already running, manualCheck makes its result produce the toast.
		if (!instance.checking) instance.check();
	}

	private static Release latest(Application application) throws Exception {
		String app = application.getString(R.string.camille_update_app_id);
		JSONObject root = new JSONObject(Transfer.catalogue(app));
		PackageInfo installed = application.getPackageManager()
				.getPackageInfo(application.getPackageName(), 0);
		ApplicationInfo info = application.getApplicationInfo();
		// Debuggable builds ask for debug releases and others for release ones, so each build type
		// sees only its own updates.
		boolean debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// check treats a null result as up to date.
		return Release.select(root, app,
				application.getString(R.string.camille_update_edition),
				debuggable ? "debug" : "release",
				Arrays.asList(Build.SUPPORTED_ABIS), code(installed));
	}

	private void check() {
		checking = true;
		IO.execute(() -> {
			Release candidate;
			boolean reached;
			try {
				candidate = lookup.latest();
				reached = true;
			} catch (Exception failed) {
				Log.w("CamilleUpdater", "Update catalogue check failed; retrying on next foreground entry", failed);
				candidate = null;
				reached = false;
			}
			// Copied into effectively final locals so the posted lambda can capture them.
			Release result = candidate;
			boolean connected = reached;
			MAIN.post(() -> {
				checking = false;
				available = result;
				Activity current = foreground.get();
				if (manualCheck && current != null && !current.isFinishing()
						&& !current.isDestroyed() && result == null)
					Toast.makeText(current, connected ? R.string.camille_update_current
							: R.string.camille_update_check_failed, Toast.LENGTH_LONG).show();
				// Cleared after every result so only the check that followed checkNow reports by
				// toast.
				manualCheck = false;
				offer();
			});
		});
	}

	private void offer() {
		Activity activity = foreground.get();
		// Without a live foreground activity nothing is shown; the next resume runs a new check
		// anyway.
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
		Release release = available;
		if (release == null || dialog != null) return;
		dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.camille_update_title)
				.setMessage(activity.getString(R.string.camille_update_available, release.version))
				.setPositiveButton(R.string.camille_update_download,
						(visible, choice) -> downloadLatest(activity))
				.setNegativeButton(R.string.camille_update_later, (visible, choice) -> {})
				.create();
		// Clearing on dismiss lets a later resume check and offer again.
		dialog.setOnDismissListener(gone -> dialog = null);
		dialog.show();
	}

	private void downloadLatest(Activity activity) {
		Toast.makeText(activity, R.string.camille_update_checking, Toast.LENGTH_SHORT).show();
		// Queries again so UpdateActivity gets the newest release at the moment of acceptance, not
		// the one named in the dialog.
		IO.execute(() -> {
			Release newest;
			try {
				newest = lookup.latest();
			} catch (Exception failed) {
				Log.w("CamilleUpdater", "Could not refresh accepted update", failed);
				MAIN.post(() -> {
					if (foreground.get() == activity && !activity.isFinishing()
							&& !activity.isDestroyed())
						Toast.makeText(activity,
								R.string.camille_update_check_failed, Toast.LENGTH_LONG).show();
				});
				return;
			}
			MAIN.post(() -> {
				// Nothing launches if the user left the activity while the lookup ran.
				if (foreground.get() != activity || activity.isFinishing()
						|| activity.isDestroyed()) return;
				if (newest == null) {
					Toast.makeText(activity, R.string.camille_update_current, Toast.LENGTH_LONG).show();
					return;
				}
				// The current locales go along as language tags so UpdateActivity shows the same
				// language.
				activity.startActivity(new Intent(activity, UpdateActivity.class)
						.putExtra("version", newest.version)
						.putExtra("code", newest.code)
						.putExtra("url", newest.url)
						.putExtra("sha256", newest.sha256)
						.putExtra("size", newest.size)
						.putExtra("locale",
								activity.getResources().getConfiguration().getLocales().toLanguageTags()));
			});
		});
	}

	@Override public void onActivityPaused(Activity activity) {
		if (foreground.get() != activity) return;
		foreground.clear();
		// The dialog closes with its activity; the next resume of the prompt activity checks again
		// and can reoffer.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override public void onActivityCreated(Activity activity, Bundle state) {}
	@Override public void onActivityStarted(Activity activity) {}
	@Override public void onActivityStopped(Activity activity) {}
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
	@Override public void onActivityDestroyed(Activity activity) {}

	/** A catalogue source may complete off the main thread. */
	interface Lookup { Release latest() throws Exception; }
}
