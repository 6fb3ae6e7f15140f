/*
 * Deletes stale app files from the cache root and from its shared subdirectory, asking CacheFiles
 * about each file whether it is old enough, and in the root also named right, to be removed.
 * sharedFilesDir hands out that subdirectory, and sweep walks both folders on a new thread using
 * one timestamp.
 */
package com.brasabex.app;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;


/**
 * Sweeps stale files out of the cache directory so the cache doesn't grow
 * unbounded. Which files qualify is decided by [CacheFiles].
 */
public final class CacheCleaner {

	public static final CacheCleaner INSTANCE = new CacheCleaner();

	private CacheCleaner() {}

	/**
	 * The cache subdirectory for shared files, under getCacheDir() -- not external
	 * storage. Created if missing; its files are removed by [sweep] once stale.
	 */
	public final File sharedFilesDir(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		File dir = new File(context.getCacheDir(), CacheFiles.SHARED_DIR);
		//noinspection ResultOfMethodCallIgnored
		dir.mkdirs();
		return dir;
	}

	public final void sweep(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		File cacheDir = context.getCacheDir();
		//noinspection DataFlowIssue
		kotlin.concurrent.ThreadsKt.thread(true, false, null, "cache-sweep", -1, () -> {
			// One clock reading serves both folders, so every file's age is measured from the same
			// instant.
			long now = System.currentTimeMillis();
			this.sweepFolder(cacheDir, false, now);
			this.sweepFolder(new File(cacheDir, CacheFiles.SHARED_DIR), true, now);
			return kotlin.Unit.INSTANCE;
		});
	}

	private void sweepFolder(File dir, boolean shared, long now) {
		File[] files;
		try {
			files = dir.listFiles();
		} catch (Throwable th) {
			files = null;
		}
		// listFiles gives null when the folder is absent or unreadable; that, or a throw, ends the
		// sweep of this folder without an error.
		if (files == null) return;
		for (File file : files) {
			// Only plain files are judged, so subfolders such as shared_files are never deleted
			// from the root.
			if (file.isFile()) {
				CacheFiles cacheFiles = CacheFiles.INSTANCE;
				String name = file.getName();
				Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
				if (cacheFiles.shouldSweep(shared, name, now - file.lastModified())) {
					//noinspection ResultOfMethodCallIgnored
					file.delete();
				}
			}
		}
	}
}
