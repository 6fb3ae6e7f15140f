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

import f2.a;

import j2.b_2;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

import u2.l_2;

public final class FileNames {
	public static final FileNames INSTANCE = new FileNames();
	public static final String DEFAULT_MIME = "application/octet-stream";

	/**
	 * Matches a single '/' or '\'; sanitize replaces each match with '_', so "a/b\c" becomes
	 * "a_b_c".
	 */
	private static final u2.f_2 PATH_SEPARATORS = new u2.f_2("[/\\\\]");

	/**
	 * Group 1 captures the value after "filename*=" and an optional "utf-8''" or "iso-8859-1''"
	 * marker, up to the next ';'.
	 */
	private static final u2.f_2 DISPOSITION_EXTENDED = new u2.f_2("filename\\*=\\s*(?:utf-8|iso-8859-1)?''([^;]+)", 0);
	/**
	 * Group 1 is the value after "filename=", skipping optional quotes and a "UTF-8''" prefix, and
	 * it stops at a quote or ';'.
	 */
	private static final u2.f_2 DISPOSITION_PLAIN = new u2.f_2("filename=\\s*(?:UTF-8'')?\"?([^\";]+)\"?", 0);

	/**
	 * Every key is lowercase, which matches the lowercased lookup in extensionForMime.
	 */
	private static final Map<String, String> MIME_EXTENSIONS = g2.h_2.D0(
			new a( "application/pdf", "pdf"), new a( "application/msword", "doc"),
			new a( "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"),
			new a( "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"),
			new a( "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"),
			new a( "text/markdown", "md"), new a( "text/x-markdown", "md"),
			new a( "text/plain", "txt"), new a( "text/html", "html"), new a( "text/csv", "csv"),
			new a( "application/json", "json"), new a( "image/png", "png"),
			new a( "image/jpeg", "jpg"), new a( "image/webp", "webp"), new a( "image/gif", "gif"),
			new a( "image/svg+xml", "svg"));

	private static final String TAG = "BrasabexApp";

	private static final int MAX_NAME_LENGTH = 200;

	private FileNames() {}

	/**
	 * Like [sanitize], but also strips leading dots so the result is never a
	 * hidden file; falls back to `shared_file` when nothing survives.
	 */
	public final String sanitizeShared(String name) {
		boolean matches;
		b_2.s(name, "name");
		String sanitized = sanitize(name);
		char[] trimChars = {'.'};
		b_2.s(sanitized, "<this>");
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
			u2.e_2 match = u2.f_2.a(DISPOSITION_EXTENDED, header);
			if (match != null) {
				// The groups object is created on first use and cached on the match in field b.
				if (match.b == null) {
					match.b = new u2.d_2(match);
				}
				u2.d_2 groups = match.b;
				b_2.p(groups);
				String group = (String) groups.get(1);
				String value = l_2.S0(group).toString();
				String escaped = l_2.K0(value, "+", "%2B");
				// URLDecoder.decode reads %XX escapes as UTF-8 bytes, so "my%20report.pdf" becomes
				// "my report.pdf". A malformed escape throws here, and the outer catch then
				// returns null.
				decoded = URLDecoder.decode(escaped, "UTF-8");
				return decoded;
			}
			u2.e_2 plainMatch = u2.f_2.a(DISPOSITION_PLAIN, header);
			if (plainMatch != null) {
				if (plainMatch.b == null) {
					plainMatch.b = new u2.d_2(plainMatch);
				}
				u2.d_2 plainGroups = plainMatch.b;
				b_2.p(plainGroups);
				String plainGroup = (String) plainGroups.get(1);
				String plainValue = l_2.S0(plainGroup).toString();
				// The plain form is decoded only when the l_2.z0 check for '%' passes; if decoding
				// throws, the undecoded value is returned instead.
				if (!l_2.z0(plainValue, '%')) {
					result = plainValue;
				} else {
					Object attempt;
					try {
						attempt = URLDecoder.decode(l_2.K0(plainValue, "+", "%2B"), "UTF-8");
					} catch (Throwable th) {
						attempt = new f2.b_2(th);
					}
					result = (String) ((attempt instanceof f2.b_2) ? plainValue : attempt);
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
		b_2.r(guessed, "guessFileName(...)");
		return sanitize(guessed);
	}

	/**
	 * Extract the MIME from a `data:` URL's header (between "data:" and
	 * ","). Returns "application/octet-stream" if the URL is not a `data:` URL
	 * or no MIME is present (e.g. `data:,...`).
	 */
	public final String mimeOfDataUrl(String dataUrl) {
		b_2.s(dataUrl, "dataUrl");
		if (!l_2.O0(dataUrl, "data:", false)) {
			return DEFAULT_MIME;
		}
		Integer commaIndex = l_2.D0(dataUrl, ',', false, 6);
		// A negative index from l_2.D0 means there is no comma, so the header runs to the end of
		// the URL.
		if (commaIndex.intValue() < 0) {
			commaIndex = null;
		}
		// Index 5 skips the five characters of "data:". For "data:image/png;base64,AAAA" the
		// substring is "image/png;base64" before l_2.R0 is applied to it.
		String header = dataUrl.substring(5, commaIndex != null ? commaIndex.intValue() : dataUrl.length());
		b_2.r(header, "substring(...)");
		String mime = l_2.R0(header);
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
		String trimmed = l_2.S0(l_2.R0(mime)).toString();
		Locale root = Locale.ROOT;
		b_2.r(root, "ROOT");
		// Locale.ROOT keeps lowercasing independent of the device language, for example the
		// Turkish dotless i.
		String lowerCase = trimmed.toLowerCase(root);
		b_2.r(lowerCase, "toLowerCase(...)");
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
		b_2.s(name, "name");
		u2.f_2 separators = PATH_SEPARATORS;
		separators.getClass();
		String replaced = separators.a.matcher(name).replaceAll("_");
		b_2.r(replaced, "replaceAll(...)");
		String trimmed = l_2.S0(replaced).toString();
		// Names longer than 200 characters are cut. When there is an extension, the base is
		// shortened so that base plus extension comes to exactly 200.
		if (trimmed.length() > MAX_NAME_LENGTH) {
			int dotIndex = l_2.G0(trimmed);
			if (dotIndex > 0) {
				String extension = trimmed.substring(dotIndex);
				b_2.r(extension, "substring(...)");
				// For example, a 210-character name with dotIndex 206 has a 4-character extension,
				// so the base keeps its first 196 characters and the result is 200 long.
				String base = trimmed.substring(0, MAX_NAME_LENGTH - extension.length());
				b_2.r(base, "substring(...)");
				result = base + extension;
			} else {
				// When dotIndex is 0 or below, the name is just cut to its first 200 characters.
				result = trimmed.substring(0, MAX_NAME_LENGTH);
				b_2.r(result, "substring(...)");
			}
			return result.length() == 0 ? "download" : result;
		}
		result = trimmed;
		return result.length() == 0 ? "download" : result;
	}
}
