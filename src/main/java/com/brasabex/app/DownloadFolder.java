/*
 * Creates a writable entry in the public Downloads folder and returns its stream wrapped in
 * Target. On API 29 and up the entry is inserted through the ContentResolver with a relative
 * Downloads path; below that, a file is opened directly in the public Downloads directory. The
 * caller writes to and closes the stream, then passes getLegacyFile to scanLegacy, which does
 * nothing with the null returned on the newer path.
 */
package com.brasabex.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import android.provider.MediaStore;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes downloads into the PUBLIC Downloads folder (MediaStore.Downloads on Q+,
 * Environment.DIRECTORY_DOWNLOADS pre-Q) and lets the media scanner pick up
 * pre-Q files so they show up in the file manager.
 *
 * A [Target] holds one download's output stream; `getStream` is what the caller
 * writes bytes into, and `getLegacyFile` is the file the [scanLegacy] hook needs,
 * or `null` on Q+ where the MediaStore entry already made the file visible.
 */
public final class DownloadFolder {
	/**
	 * Supplies the ContentResolver for the API 29+ insert and the Context for the media scanner.
	 */
	private final MainActivity activity;

	public static final class Target {
		/**
		 * Nothing in this class closes this stream; the caller owns it.
		 */
		private final OutputStream stream;
		private final File legacyFile;

		public Target(OutputStream stream, File legacyFile) {
			Intrinsics.checkNotNullParameter(stream, "stream");
			this.stream = stream;
			this.legacyFile = legacyFile;
		}

		public final File getLegacyFile() {
			return legacyFile;
		}

		public final OutputStream getStream() {
			return stream;
		}
	}

	public DownloadFolder(MainActivity activity) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		this.activity = activity;
	}

	/**
	 * Open an entry named [displayName] with [mime] in the public Downloads folder,
	 * returning the stream the caller writes to (see [Target]). Throws IOException
	 * when the entry or its stream can't be created.
	 */
	public final Target open(String displayName, String mime) throws IOException {
		Uri insert;
		File file;
		Intrinsics.checkNotNullParameter(displayName, "displayName");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("_display_name", displayName);
			// A null mime simply leaves the mime_type column unset.
			if (mime != null) {
				contentValues.put("mime_type", mime);
			}
			contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
			ContentResolver contentResolver = this.activity.getContentResolver();
			Uri downloadsUri = MediaStore.Downloads.getContentUri("external");
			Intrinsics.checkNotNullExpressionValue(downloadsUri, "getContentUri(...)");
			insert = contentResolver.insert(downloadsUri, contentValues);
			// A null Uri means the resolver created no row, and this is reported as an IOException
			// instead of being returned.
			if (insert == null) {
				throw new IOException("Failed to create download entry");
			}
			OutputStream stream = contentResolver.openOutputStream(insert);
			if (stream == null) {
				throw new IOException("Failed to open output stream");
			}
			return new Target(stream, null);
		}
		// On the pre-29 path the result of mkdirs is not checked; if the folder still can't be
		// made, the FileOutputStream constructor throws FileNotFoundException, which is an
		// IOException.
		File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (!downloadsDir.exists()) {
			//noinspection ResultOfMethodCallIgnored
			downloadsDir.mkdirs();
		}
		// displayName goes straight into the path, so an existing file with that name is truncated
		// and overwritten.
		file = new File(downloadsDir, displayName);
		return new Target(new FileOutputStream(file), file);
	}

	public final void scanLegacy(File file, String mime) {
		Object result;
		Throwable error;
		Intrinsics.checkNotNullParameter(mime, "mime");
		// A null file is the API 29+ case, where there is nothing to scan.
		if (file == null) {
			return;
		}
		try {
			MediaScannerConnection.scanFile(this.activity, new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
			result = null;
		} catch (Throwable th) {
			result = th;
		}
		if (result instanceof Throwable) {
			error = (Throwable) result;
		} else {
			error = null;
		}
		// A scanner failure is only logged as a warning, and the written download is left in
		// place.
		if (error != null) {
			Log.w("BrasabexApp", "MediaScanner failed", error);
		}
	}
}
