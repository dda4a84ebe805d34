/*
 * Shows a progress page for one release passed in the launching intent, runs a Download job for
 * it, and hands the finished APK to the system installer. onCreate checks the extras, builds the
 * views in code under an optionally relocalized context, and obtains the job. onResume attaches
 * the activity to the job and onPause detaches it. render maps the job's state strings to the bar,
 * button and status text and starts install once per attempt. Two flags survive recreation through
 * the saved bundle.
 */
package studio.beldavan.updater;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public final class UpdateActivity extends Activity {
	private ProgressBar progress;
	private TextView status;
	private Button action;
	private Download job;
	/**
	 * Context used to build every view and format the downloading text; it is the activity itself
	 * unless a locale extra was supplied.
	 */
	private Context localized;
	/**
	 * Set once the unknown-sources settings screen was opened; while permission is still missing,
	 * render then shows the permission notice instead of the ready text.
	 */
	private boolean permissionRequested;
	/**
	 * Lets a ready job launch the installer automatically only once; cleared when the settings
	 * screen returns with permission granted.
	 */
	private boolean installationAttempted;

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		// Restoring both flags keeps a recreated activity, for example after rotation, from
		// relaunching the installer or losing the permission notice.
		if (state != null) {
			permissionRequested = state.getBoolean("permissionRequested");
			installationAttempted = state.getBoolean("installationAttempted");
		}
		localized = this;
		// Show the screen in the locale of the activity that started the update.
		String tags = getIntent().getStringExtra("locale");
		if (tags != null && !tags.isEmpty()) {
			Configuration configuration = new Configuration(getResources().getConfiguration());
			configuration.setLocales(LocaleList.forLanguageTags(tags));
			// Wrapping the configuration context gives every view built from it a fixed Material
			// Light theme.
			localized = new ContextThemeWrapper(createConfigurationContext(configuration),
					android.R.style.Theme_Material_Light_NoActionBar);
		}
		Release release = new Release(
				getIntent().getStringExtra("version"),
				getIntent().getLongExtra("code", 0),
				getIntent().getStringExtra("url"),
				getIntent().getStringExtra("sha256"),
				getIntent().getLongExtra("size", 0));
		// getLongExtra defaults to 0, so an absent size or code fails this check just like a
		// missing URL or hash, and the activity closes at once.
		if (release.url == null || release.sha256 == null || release.size <= 0 || release.code <= 0) {
			finish();
			return;
		}

		LinearLayout column = new LinearLayout(localized);
		column.setOrientation(LinearLayout.VERTICAL);
		// 24 dp in pixels, for example 72 px at density 3.0; it is the base padding and the offset
		// added to insets.
		int padding = (int) (getResources().getDisplayMetrics().density * 24);
		column.setPadding(padding, padding, padding, padding);
		// Recomputes padding on every inset change so content clears the system bars plus the base
		// margin.
		column.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(insets.getSystemWindowInsetLeft() + padding,
					insets.getSystemWindowInsetTop() + padding,
					insets.getSystemWindowInsetRight() + padding,
					insets.getSystemWindowInsetBottom() + padding);
			return insets;
		});
		TextView title = new TextView(localized);
		title.setText(R.string.camille_update_title);
		title.setTextSize(24);
		if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
		column.addView(title);
		status = new TextView(localized);
		status.setTextSize(18);
		status.setPadding(0, padding, 0, padding);
		column.addView(status);
		progress = new ProgressBar(localized, null, android.R.attr.progressBarStyleHorizontal);
		progress.setMax(100);
		column.addView(progress);
		action = new Button(localized);
		action.setMinHeight((int) (getResources().getDisplayMetrics().density * 48));
		column.addView(action);
		Button later = new Button(localized);
		later.setText(R.string.camille_update_later);
		later.setOnClickListener(view -> finish());
		column.addView(later);
		ScrollView scroll = new ScrollView(localized);
		scroll.setFillViewport(true);
		scroll.addView(column);
		setContentView(scroll);

		// Only obtained here; the activity is attached to the job in onResume, which always
		// follows onCreate.
		job = Download.obtain(this, release);
		// One button serves two roles: in the failed state it obtains a fresh job, attaches it and
		// redraws; in any other state it installs.
		action.setOnClickListener(view -> {
			if ("failed".equals(job.state)) {
				job = Download.obtain(this, release);
				job.observe(this);
				render();
			} else install();
		});
	}

	@Override public void onResume() {
		super.onResume();
		if (job != null) {
			job.observe(this);
			render();
		}
	}

	@Override public void onPause() {
		// Pairs with observe in onResume, so the activity is attached to the job only between
		// resume and pause.
		if (job != null) job.detach(this);
		super.onPause();
	}

	@Override public void onSaveInstanceState(Bundle state) {
		state.putBoolean("permissionRequested", permissionRequested);
		state.putBoolean("installationAttempted", installationAttempted);
		super.onSaveInstanceState(state);
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// 82 is the request code of the settings screen; if permission is now granted, clearing
		// the flag lets the render from the following onResume install automatically.
		if (request == 82 && getPackageManager().canRequestPackageInstalls())
			installationAttempted = false;
	}

	void render() {
		// Skips drawing once the activity is closing or before a job exists.
		if (isFinishing() || isDestroyed() || job == null) return;
		boolean ready = "ready".equals(job.state);
		boolean failed = "failed".equals(job.state);
		// The bar shows while downloading or verifying; the action button shows only in the ready
		// or failed states, labelled retry on failure.
		progress.setVisibility(ready || failed ? View.GONE : View.VISIBLE);
		progress.setProgress(job.percent);
		// Verification reports no percentage, so the bar turns indeterminate.
		progress.setIndeterminate("verifying".equals(job.state));
		action.setVisibility(ready || failed ? View.VISIBLE : View.GONE);
		action.setText(failed ? R.string.camille_update_retry : R.string.camille_update_install);
		if (ready) {
			boolean notice = permissionRequested
					&& !getPackageManager().canRequestPackageInstalls();
			status.setText(notice ? R.string.camille_update_permission : R.string.camille_update_ready);
		} else if (failed)
			status.setText(R.string.camille_update_failed);
		else if ("verifying".equals(job.state))
			status.setText(R.string.camille_update_verifying);
		else status.setText(localized.getString(R.string.camille_update_downloading, job.percent));
		// A denied permission or a dismissed installer leaves installationAttempted true, so later
		// redraws wait for the user to press the button.
		if (ready && !installationAttempted) install();
	}

	private void install() {
		// Set before the permission check so redraws do not reopen the settings screen while it is
		// showing.
		installationAttempted = true;
		try {
			if (!getPackageManager().canRequestPackageInstalls()) {
				permissionRequested = true;
				status.setText(R.string.camille_update_permission);
				startActivityForResult(new Intent(
						Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + getPackageName())), 82);
				return;
			}
			// Must match the authority and path that UpdateProvider accepts, or the provider
			// treats the file as absent.
			Uri data = Uri.parse("content://" + getPackageName() + UpdateProvider.AUTHORITY_SUFFIX + "/update.apk");
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
					.setDataAndType(data, "application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
					.putExtra(Intent.EXTRA_RETURN_RESULT, true);
			// Putting the URI in ClipData as well lets the read grant flag cover it.
			intent.setClipData(ClipData.newRawUri("APK", data));
			startActivityForResult(intent, 81);
		} catch (RuntimeException failure) {
			status.setText(R.string.camille_update_install_failed);
		}
	}
}
