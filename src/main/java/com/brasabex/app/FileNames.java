/*
 * Turns untrusted download metadata into usable file names and MIME details. fromDownload tries
 * the Content-Disposition header through fromDisposition, falls back to URLUtil.guessFileName, and
 * passes either result through sanitize. sanitizeShared adds removal of leading dots for shared
 * files. mimeOfDataUrl reads the header of a data: URL, and extensionForMime maps a MIME type to
 * an extension using a fixed table first and MimeTypeMap second.
 */
package com.brasabex.app;

import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import kotlin.jvm.internal.Intrinsics;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;

public final class FileNames {
	public static final FileNames INSTANCE = new FileNames();
	public static final String DEFAULT_MIME = "application/octet-stream";

	/**
	 * Matches a single '/' or '\'; sanitize replaces each match with '_', so "a/b\c" becomes
	 * "a_b_c".
	 */
	private static final Regex PATH_SEPARATORS = new Regex("[/\\\\]");

	/**
	 * Group 1 captures the value after "filename*=" and an optional "utf-8''" or "iso-8859-1''"
	 * marker, up to the next ';'.
	 */
	private static final Regex DISPOSITION_EXTENDED = new Regex("filename\\*=\\s*(?:utf-8|iso-8859-1)?''([^;]+)", RegexOption.IGNORE_CASE);
	/**
	 * Group 1 is the value after "filename=", skipping optional quotes and a "UTF-8''" prefix, and
	 * it stops at a quote or ';'.
	 */
	private static final Regex DISPOSITION_PLAIN = new Regex("filename=\\s*(?:UTF-8'')?\"?([^\";]+)\"?", RegexOption.IGNORE_CASE);

	/**
	 * Every key is lowercase, which matches the lowercased lookup in extensionForMime.
	 */
	private static final Map<String, String> MIME_EXTENSIONS = MapsKt.mapOf(
			new Pair<>( "application/pdf", "pdf"), new Pair<>( "application/msword", "doc"),
			new Pair<>( "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"),
			new Pair<>( "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"),
			new Pair<>( "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"),
			new Pair<>( "text/markdown", "md"), new Pair<>( "text/x-markdown", "md"),
			new Pair<>( "text/plain", "txt"), new Pair<>( "text/html", "html"), new Pair<>( "text/csv", "csv"),
			new Pair<>( "application/json", "json"), new Pair<>( "image/png", "png"),
			new Pair<>( "image/jpeg", "jpg"), new Pair<>( "image/webp", "webp"), new Pair<>( "image/gif", "gif"),
			new Pair<>( "image/svg+xml", "svg"));

	private static final String TAG = "BrasabexApp";

	private static final int MAX_NAME_LENGTH = 200;

	private FileNames() {}

	/**
	 * Like [sanitize], but also strips leading dots so the result is never a
	 * hidden file; falls back to `shared_file` when nothing survives.
	 */
	public final String sanitizeShared(String name) {
		boolean matches;
		Intrinsics.checkNotNullParameter(name, "name");
		String sanitized = sanitize(name);
		char[] trimChars = {'.'};
		Intrinsics.checkNotNullParameter(sanitized, "<this>");
		// Walks forward from the start past each '.'. For example, "..env" keeps "env", while a
		// name made only of dots leaves an empty string.
		int length = sanitized.length();
		int i = 0;
		while (true) {
			if (i >= length) {
				sanitized = "";
				break;
			}
			char c = sanitized.charAt(i);
			char[] chars = trimChars;
			int charCount = chars.length;
			int k = 0;
			while (true) {
				if (k < charCount) {
					if (c == chars[k]) {
						matches = true;
						break;
					}
					k++;
				} else {
					matches = false;
					break;
				}
			}
			if (matches) {
				i++;
			} else {
				sanitized = sanitized.subSequence(i, sanitized.length()).toString();
				break;
			}
		}
		String string = sanitized.toString();
		// The result is empty only for names made entirely of dots, which become "shared_file"; an
		// empty input has already become "download" inside sanitize and keeps that name.
		return string.length() == 0 ? "shared_file" : string;
	}

	/**
	 * Extract a filename from a `Content-Disposition` header. Prefers
	 * the RFC 5987 extended form (`filename*=UTF-8''...`). Falls back
	 * to the plain `filename=` form. Returns null if neither present
	 * or parsing fails. Percent-decoded so non-ASCII names round-trip.
	 */
	public final String fromDisposition(String header) {
		String result;
		String decoded;
		if (header == null || header.length() == 0) {
			return null;
		}
		try {
			MatchResult match = DISPOSITION_EXTENDED.find(header, 0);
			if (match != null) {
				String group = match.getGroupValues().get(1);
				String value = StringsKt.trim(group).toString();
				String escaped = value.replace("+", "%2B");
				// URLDecoder.decode reads %XX escapes as UTF-8 bytes, so "my%20report.pdf" becomes
				// "my report.pdf". A malformed escape throws here, and the outer catch then
				// returns null.
				decoded = URLDecoder.decode(escaped, "UTF-8");
				return decoded;
			}
			MatchResult plainMatch = DISPOSITION_PLAIN.find(header, 0);
			if (plainMatch != null) {
				String plainGroup = plainMatch.getGroupValues().get(1);
				String plainValue = StringsKt.trim(plainGroup).toString();
				// The plain form is decoded only when it contains a '%'; if decoding
				// throws, the undecoded value is returned instead.
				if (plainValue.indexOf('%') < 0) {
					result = plainValue;
				} else {
					String attempt;
					try {
						attempt = URLDecoder.decode(plainValue.replace("+", "%2B"), "UTF-8");
					} catch (Throwable th) {
						attempt = null;
					}
					result = attempt == null ? plainValue : attempt;
				}
				return result;
			}
			return null;
		} catch (Exception e) {
			Log.w(TAG, "fromDisposition failed", e);
			return null;
		}
	}

	public final String fromDownload(String url, String disposition, String mime) {
		String sanitized;
		String fromHeader = fromDisposition(disposition);
		// Any name that fromDisposition finds is used after sanitize, which never returns an empty
		// string, so guessFileName runs only when the header yields nothing.
		if (fromHeader != null) {
			sanitized = sanitize(fromHeader);
		} else {
			sanitized = null;
		}
		if (sanitized != null && sanitized.length() != 0) {
			return sanitized;
		}
		String guessed = URLUtil.guessFileName(url, disposition, mime);
		Intrinsics.checkNotNullExpressionValue(guessed, "guessFileName(...)");
		return sanitize(guessed);
	}

	/**
	 * Extract the MIME from a `data:` URL's header (between "data:" and
	 * ","). Returns "application/octet-stream" if the URL is not a `data:` URL
	 * or no MIME is present (e.g. `data:,...`).
	 */
	public final String mimeOfDataUrl(String dataUrl) {
		Intrinsics.checkNotNullParameter(dataUrl, "dataUrl");
		if (!StringsKt.startsWith(dataUrl, "data:", false)) {
			return DEFAULT_MIME;
		}
		Integer commaIndex = dataUrl.indexOf(',');
		// A negative index from indexOf means there is no comma, so the header runs to the end of
		// the URL.
		if (commaIndex.intValue() < 0) {
			commaIndex = null;
		}
		// Index 5 skips the five characters of "data:". For "data:image/png;base64,AAAA" the
		// substring is "image/png;base64" before the part after ';' is cut off.
		String header = dataUrl.substring(5, commaIndex != null ? commaIndex.intValue() : dataUrl.length());
		Intrinsics.checkNotNullExpressionValue(header, "substring(...)");
		String mime = StringsKt.substringBefore(header, ";", header);
		return mime.length() != 0 ? mime : DEFAULT_MIME;
	}

	/**
	 * Map a MIME type -> extension without the leading dot. Known types
	 * in [MIME_EXTENSIONS] are authoritative; unknown types fall back to the AOSP
	 * [MimeTypeMap]. Returns null if the MIME is unmappable.
	 */
	public final String extensionForMime(String mime) {
		if (mime == null) {
			return null;
		}
		String trimmed = StringsKt.trim(StringsKt.substringBefore(mime, ";", mime)).toString();
		Locale root = Locale.ROOT;
		Intrinsics.checkNotNullExpressionValue(root, "ROOT");
		// Locale.ROOT keeps lowercasing independent of the device language, for example the
		// Turkish dotless i.
		String lowerCase = trimmed.toLowerCase(root);
		Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
		String known = MIME_EXTENSIONS.get(lowerCase);
		// A table hit wins; for any other type the MimeTypeMap answer, which may be null, is
		// returned.
		return known == null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(lowerCase) : known;
	}

	/**
	 * Sanitize an untrusted filename: replace path separators with `_`, trim it,
	 * cap it at [MAX_NAME_LENGTH] characters while keeping the extension, and
	 * fall back to `download` when nothing survives.
	 */
	public final String sanitize(String name) {
		String result;
		Intrinsics.checkNotNullParameter(name, "name");
		Regex separators = PATH_SEPARATORS;
		String replaced = separators.replace(name, "_");
		Intrinsics.checkNotNullExpressionValue(replaced, "replaceAll(...)");
		String trimmed = StringsKt.trim(replaced).toString();
		// Names longer than 200 characters are cut. When there is an extension, the base is
		// shortened so that base plus extension comes to exactly 200.
		if (trimmed.length() > MAX_NAME_LENGTH) {
			int dotIndex = trimmed.lastIndexOf('.');
			if (dotIndex > 0 && trimmed.length() - dotIndex <= MAX_NAME_LENGTH) {
				String extension = trimmed.substring(dotIndex);
				Intrinsics.checkNotNullExpressionValue(extension, "substring(...)");
				// For example, a 210-character name with dotIndex 206 has a 4-character extension,
				// so the base keeps its first 196 characters and the result is 200 long.
				String base = trimmed.substring(0, MAX_NAME_LENGTH - extension.length());
				Intrinsics.checkNotNullExpressionValue(base, "substring(...)");
				result = base + extension;
			} else {
				// When dotIndex is 0 or below, or the extension alone is longer than 200, the name
				// is just cut to its first 200 characters.
				result = trimmed.substring(0, MAX_NAME_LENGTH);
				Intrinsics.checkNotNullExpressionValue(result, "substring(...)");
			}
			return result.length() == 0 ? "download" : result;
		}
		result = trimmed;
		return result.length() == 0 ? "download" : result;
	}
}
