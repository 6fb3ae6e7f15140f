/*
 * Deletes stale app files from the cache root and from its shared subdirectory, asking CacheFiles
 * about each file whether it is old enough, and in the root also named right, to be removed.
 * sharedFilesDir hands out that subdirectory, and sweep walks both folders inside a.x0 using one
 * timestamp.
 */
package com.brasabex.app;

import android.content.Context;

import j2.b_2;

import java.io.File;

import v2.a;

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
		b_2.s(context, "context");
		File dir = new File(context.getCacheDir(), CacheFiles.SHARED_DIR);
		//noinspection ResultOfMethodCallIgnored
		dir.mkdirs();
		return dir;
	}

	public final void sweep(Context context) {
		b_2.s(context, "context");
		File cacheDir = context.getCacheDir();
		//noinspection DataFlowIssue
		a.x0("cache-sweep", () -> {
			// One clock reading serves both folders, so every file's age is measured from the same
			// instant.
			long now = System.currentTimeMillis();
			this.sweepFolder(cacheDir, false, now);
			this.sweepFolder(new File(cacheDir, CacheFiles.SHARED_DIR), true, now);
			return f2.e_2.a;
		});
	}

	private void sweepFolder(File dir, boolean shared, long now) {
		Object listFiles;
		try {
			listFiles = dir.listFiles();
		} catch (Throwable th) {
			listFiles = new f2.b_2(th);
		}
		File[] files = (File[]) (listFiles instanceof f2.b_2 ? null : listFiles);
		// listFiles gives null when the folder is absent or unreadable; that, or a throw, ends the
		// sweep of this folder without an error.
		if (files == null) return;
		for (File file : files) {
			// Only plain files are judged, so subfolders such as shared_files are never deleted
			// from the root.
			if (file.isFile()) {
				CacheFiles cacheFiles = CacheFiles.INSTANCE;
				String name = file.getName();
				b_2.r(name, "getName(...)");
				if (cacheFiles.shouldSweep(shared, name, now - file.lastModified())) {
					//noinspection ResultOfMethodCallIgnored
					file.delete();
				}
			}
		}
	}
}
