/*
 * Holds the constants for the wrapped site: its home URL and host, user-agent strings, host lists,
 * page selectors and feature flags. The static lists are built once when the class loads. The
 * getters on the single INSTANCE return those same list objects every time, so all callers share
 * them. Two methods produce JavaScript source for a WebView. readyMarkersJs returns a JSON array
 * of the ready-marker selectors. composerLookupJs builds an expression from COMPOSER_SELECTORS,
 * with SelectorLookupFunction supplied to turn each selector into a document.querySelector call.
 */
package com.brasabex.app;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import kotlin.collections.CollectionsKt;

public final class SiteConfig {
    public static final String HOME_URL = "https://gemini.google.com/app";
    public static final String HOME_HOST = "gemini.google.com";

    public static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";

    public static final String UPDATER_USER_AGENT = "Brasabex-Android-Updater/2.0";

    /**
     * INSTANCE is created before the static lists below are assigned. That is harmless only
     * because the private constructor reads no static field and each getter reads its field at
     * call time.
     */
    public static final SiteConfig INSTANCE = new SiteConfig();

    /**
     * Immutable one-entry map that SiteConfigKt.loadSiteUrl passes to WebView.loadUrl as
     * additional request headers.
     */
    private static final Map<String, String> EXTRA_HEADERS =
            Collections.singletonMap("X-Requested-With", "");

    public static final String LOG_TAG = "BrasabexApp";
    public static final String IMAGE_FILE_PREFIX = "gemini_image_";

    /**
     * These booleans are compile-time constants, so javac inlines them at each use and can drop
     * the branches they guard. Changing one needs a full rebuild, not just a rebuild of this
     * class.
     */
    public static final boolean FOCUS_GUARD_ENABLED = false;
    public static final boolean SHARE_AUTO_ATTACH = false;
    public static final boolean SHARE_TEXT_STARTS_NEW_CHAT = true;

    public static final boolean MAIN_THIRD_PARTY_COOKIES = true;

    private static final List<String> ALLOWED_HOSTS = CollectionsKt.listOf(new String[]{
            "google.com", "gstatic.com", "googleusercontent.com"});

    private static final List<String> SITE_HOSTS = CollectionsKt.listOf(HOME_HOST);

    private static final List<String> SIGN_IN_CHAIN_HOSTS = CollectionsKt.listOf("accounts.google.com");

    /**
     * Built from SIGN_IN_CHAIN_HOSTS and SITE_HOSTS, so both must stay declared above this line.
     * Static initializers run in source order, and a field declared later would still be null
     * here.
     */
    private static final List<String> MAIN_FRAME_HOSTS = CollectionsKt.plus(CollectionsKt.listOf(new String[]{
            "contribution.usercontent.google.com", "lh3.googleusercontent.com"
    }), CollectionsKt.plus(SIGN_IN_CHAIN_HOSTS, SITE_HOSTS));

    private static final List<String> CHALLENGE_HOSTS =
            CollectionsKt.listOf(new String[]{"www.google.com", "google.com"});

    public static final String CHALLENGE_PATH_PREFIX = "/sorry/";

    private static final List<String> LOGIN_HOP_HOSTS =
            CollectionsKt.listOf("accounts.youtube.com");

    /**
     * Ordered from the most specific editor selector down to a plain textarea fallback. The
     * attribute values use double quotes because querySelectorJs wraps each selector in single
     * quotes.
     */
    private static final List<String> COMPOSER_SELECTORS = CollectionsKt.listOf(new String[]{
            "rich-textarea .ql-editor[contenteditable=\"true\"]",
            "div[contenteditable=\"true\"][role=\"textbox\"]",
            "div[contenteditable=\"true\"]",
            "textarea[placeholder]"
    });

    private static final List<String> READY_MARKER_SELECTORS = CollectionsKt.emptyList();

    public static final String RELEASES_REPO = "example-dev/Brasabex";

    private SiteConfig() {
    }

    public final List<String> getALLOWED_HOSTS() {
        return ALLOWED_HOSTS;
    }

    public final List<String> getCHALLENGE_HOSTS() {
        return CHALLENGE_HOSTS;
    }

    public final List<String> getCOMPOSER_SELECTORS() {
        return COMPOSER_SELECTORS;
    }

    public final Map<String, String> getEXTRA_HEADERS() {
        return EXTRA_HEADERS;
    }

    public final List<String> getLOGIN_HOP_HOSTS() {
        return LOGIN_HOP_HOSTS;
    }

    public final List<String> getMAIN_FRAME_HOSTS() {
        return MAIN_FRAME_HOSTS;
    }

    public final List<String> getREADY_MARKER_SELECTORS() {
        return READY_MARKER_SELECTORS;
    }

    public final List<String> getSIGN_IN_CHAIN_HOSTS() {
        return SIGN_IN_CHAIN_HOSTS;
    }

    public final List<String> getSITE_HOSTS() {
        return SITE_HOSTS;
    }

    /**
     * JSONArray quotes and escapes every selector, so the text is a JSON array literal that
     * JavaScript can read directly; for two selectors x and y it is ["x","y"].
     */
    public final String readyMarkersJs() {
        return new JSONArray(READY_MARKER_SELECTORS).toString();
    }

    /**
     * Puts the selector verbatim between single quotes, so it must contain no single quote or
     * backslash. For example, "textarea[placeholder]" gives
     * document.querySelector('textarea[placeholder]').
     */
    public static CharSequence querySelectorJs(String selector) {
        return "document.querySelector('" + selector + "')";
    }

    /**
     * Hands joinToString the composer selectors, the strings " || ", "(" and ")", and a
     * SelectorLookupFunction, which maps each selector through querySelectorJs.
     */
    public final String composerLookupJs() {
        // No limit, so the truncation marker is never used.
        return CollectionsKt.joinToString(COMPOSER_SELECTORS, " || ", "(", ")", -1, "...",
                new SelectorLookupFunction());
    }
}
