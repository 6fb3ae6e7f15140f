/*
 * Holds the sweep rules that CacheCleaner applies: a fixed age limit, and the prefixes that mark
 * app-made files in the cache root. shouldSweep only reads its arguments and these constants, so
 * the same name, age and folder flag always give the same answer.
 */
package com.brasabex.app;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * The shared definition of app-created cache files: the [name prefixes][getPREFIXES]
 * and the [MAX_AGE_MS] the cache sweep ([CacheCleaner]) keeps them for.
 *
 * Files in the shared subdirectory ([SHARED_DIR]) are swept on age alone; files in
 * the cache root are swept only when their name carries one of the known prefixes.
 */
public final class CacheFiles {
	public static final CacheFiles INSTANCE = new CacheFiles();

	private CacheFiles() {}

	/** Cache subdirectory holding shared files. */
	public static final String SHARED_DIR = "shared_files";

	/**
	 * This is 48 hours in milliseconds: 48 × 60 × 60 × 1000 = 172,800,000. The long literal keeps
	 * the product in long arithmetic.
	 */
	public static final long MAX_AGE_MS = 48L * 60 * 60 * 1000;

	
	/** Name prefixes of cache-root files that the sweep may delete. */
	private static final List<String> PREFIXES = CollectionsKt.listOf(new String[]{"camera_capture_", "shared_image_", "shared_file_"});

	/**
	 * A shared file ([SHARED_DIR]) is swept once older than [MAX_AGE_MS]; a file in
	 * the cache root needs BOTH a recognized prefix AND an age over the same
	 * [MAX_AGE_MS]. [entryName] is the file name, not its path.
	 */
	public final boolean shouldSweep(boolean shared, String entryName, long age) {
		boolean matched;
		Intrinsics.checkNotNullParameter(entryName, "name");
		// The age test comes first, so an age of exactly 172,800,000 keeps any file, and one
		// millisecond more lets it through to the next checks.
		if (age <= MAX_AGE_MS) {
			return false;
		}
		if (shared) {
			return true;
		}
		List prefixes = PREFIXES;
		// An empty prefix list means no root file matches. Otherwise the loop ends with a match at
		// the first prefix that passes the startsWith check, and with no match if none does.
		if (!(prefixes instanceof Collection) || !prefixes.isEmpty()) {
			Iterator it = prefixes.iterator();
			while (true) {
				if (!it.hasNext()) {
					matched = false;
					break;
				} else if (StringsKt.startsWith(entryName, (String) it.next(), false)) {
					matched = true;
					break;
				}
			}
		} else {
			matched = false;
		}
		return matched;
	}

	public final List<String> getPREFIXES() {
		return PREFIXES;
	}
}
