/*
 * Serves the single downloaded APK from the app cache to the package installer, read-only, through
 * a content URI. Its onCreate also starts CamilleUpdater when the app process creates the provider.
 * openFile and query both resolve through apk, so any URI other than the expected authority and
 * path is reported as not found. Inserts, deletes and updates throw.
 */
package studio.beldavan.updater;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
	static final String AUTHORITY_SUFFIX = ".camille-updater";

	@Override public boolean onCreate() {
		// Android creates providers before Application.onCreate, so update checks start without
		// app code calling in.
		CamilleUpdater.initialize((Application) getContext().getApplicationContext());
		return true;
	}

	/**
	 * The file may not exist yet; opening it then fails with FileNotFoundException from
	 * ParcelFileDescriptor.open.
	 */
	private File apk(Uri data) throws FileNotFoundException {
		if (!data.getAuthority().equals(getContext().getPackageName() + AUTHORITY_SUFFIX)
				|| !"/update.apk".equals(data.getPath())) throw new FileNotFoundException();
		return new File(getContext().getCacheDir(), "camille-updater/update.apk");
	}

	@Override public ParcelFileDescriptor openFile(Uri data, String mode) throws FileNotFoundException {
		if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
		return ParcelFileDescriptor.open(apk(data), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override public String getType(Uri data) { return "application/vnd.android.package-archive"; }

	@Override public Cursor query(Uri data, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			File file = apk(data);
			// A null projection yields display name and size; requested columns other than these
			// stay null in the row.
			String[] columns = projection == null ? new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : projection;
			MatrixCursor cursor = new MatrixCursor(columns);
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				if (OpenableColumns.DISPLAY_NAME.equals(columns[i]))
					row[i] = "update.apk";
				// File.length returns 0 for a missing file, so a query before the download
				// finishes reports size 0 instead of failing.
				if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
			}
			cursor.addRow(row);
			return cursor;
		} catch (FileNotFoundException absent) { return null; }
	}

	@Override public Uri insert(Uri data, ContentValues values) { throw new UnsupportedOperationException(); }
	@Override public int delete(Uri data, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
	@Override public int update(Uri data, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
