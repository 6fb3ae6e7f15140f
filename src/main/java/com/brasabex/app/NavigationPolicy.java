/*
 * Decides, for each URL a WebView is about to open, whether to load it, hand it to another app or
 * block it, reading its host lists from SiteConfig on every call. The public checks parse the
 * string first, and most host tests go through hostIs, which matches a host or any of its
 * subdomains. decideMainFrame switches on the lowercased scheme and, for http and https, asks
 * isMainFrameHostAllowed, which accepts main-frame hosts, login hops, challenge pages and, on
 * request, allowed hosts. decideFrame uses a looser rule based only on the host.
 */
package com.brasabex.app;

import android.net.Uri;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * URL routing rules for the WebView: pure decision functions that say whether a navigation is
 * loaded, handed off to another app, or blocked.
 */
public final class NavigationPolicy {

    /** What to do with a navigation. */
    public enum Decision { LOAD, OPEN_EXTERNALLY, BLOCK }

    /**
     * Single shared instance; the private constructor prevents any other, and the class keeps no
     * state of its own.
     */
    public static final NavigationPolicy INSTANCE = new NavigationPolicy();

    // The host lists live in SiteConfig.

    private NavigationPolicy() {}

    /** True iff [host] is [domain] itself or a subdomain of it. */
    private boolean hostIs(String host, String domain) {
        // Only the host is lowercased, and domain is compared as given, so a list entry must
        // already be lowercase to match. For example, "Mail.Example.com" against "example.com"
        // becomes "mail.example.com", which ends with ".example.com", so the result is true;
        // "badexample.com" fails because the dot is required.
        String h = host.toLowerCase(java.util.Locale.ROOT);
        return h.equals(domain) || h.endsWith("." + domain);
    }

    /** Google accounts country suffixes (accounts.google.<suffix>) that count as a login hop. */
    private static final String GOOGLE_ACCOUNTS_PREFIX = "accounts.google.";
    private static final Set<String> GOOGLE_COUNTRY_SUFFIXES = new LinkedHashSet<>(Arrays.asList((
            "ad ae al am as at az ba be bf bg bi bj bs bt by ca cat cd cf cg ch ci cl cm cn co.ao "
            + "co.bw co.ck co.cr co.id co.il co.in co.jp co.ke co.kr co.ls co.ma co.mz co.nz co.th "
            + "co.tz co.ug co.uk co.uz co.ve co.vi co.za co.zm co.zw com.af com.ag com.ar com.au "
            + "com.bd com.bh com.bn com.bo com.br com.bz com.co com.cu com.cy com.do com.ec com.eg "
            + "com.et com.fj com.gh com.gi com.gt com.hk com.jm com.kh com.kw com.lb com.ly com.mm "
            + "com.mt com.mx com.my com.na com.ng com.ni com.np com.om com.pa com.pe com.pg com.ph "
            + "com.pk com.pr com.py com.qa com.sa com.sb com.sg com.sl com.sv com.tj com.tr com.tw "
            + "com.ua com.uy com.vc com.vn cv cz de dj dk dm dz ee es fi fm fr ga ge gg gl gm gr gy "
            + "hn hr ht hu ie im iq is it je jo kg ki kz la li lk lt lu lv md me mg mk ml mn mu mv mw "
            + "ne nl no nr nu pl pn ps pt ro rs ru rw sc se sh si sk sm sn so sr st td tg tl tm tn to "
            + "tt vu ws").split(" ")));

    /** An https URL on one of the login hop hosts, or on accounts.google.<country suffix>. */
    private boolean isLoginHopUrl(Uri url) {
        String host = url.getHost();
        if (host == null) return false;
        if (!isHttps(url)) return false;
        for (String d : SiteConfig.INSTANCE.getLOGIN_HOP_HOSTS()) if (hostIs(host, d)) return true;
        String lower = host.toLowerCase(java.util.Locale.ROOT);
        // For accounts.google.co.uk the prefix is removed and "co.uk" is looked up as one whole
        // entry; a host with anything before "accounts." fails here.
        if (!lower.startsWith(GOOGLE_ACCOUNTS_PREFIX)) return false;
        String suffix = lower.substring(GOOGLE_ACCOUNTS_PREFIX.length());
        return GOOGLE_COUNTRY_SUFFIXES.contains(suffix);
    }

    /** An https URL on a challenge host whose path starts with /sorry/; both conditions are required. */
    private boolean isChallengeUrl(Uri url) {
        if (!isHttps(url)) return false;
        String host = url.getHost();
        if (host == null) return false;
        String h = host.toLowerCase(java.util.Locale.ROOT);
        // The lowercased host must equal a challenge host exactly, so subdomains do not count,
        // unlike the other host checks.
        if (SiteConfig.INSTANCE.getCHALLENGE_HOSTS().stream().noneMatch(h::equals)) return false;
        String path = url.getPath();
        // A missing path counts as empty; "/sorry/index" passes, but "/sorry" alone does not,
        // because the trailing slash is required.
        return (path != null ? path : "").startsWith("/sorry/");
    }

    private boolean isHttps(Uri url) { return "https".equalsIgnoreCase(url.getScheme()); }

    /** Parses [url], or returns null when it is null or cannot be parsed. */
    private Uri parse(String url) {
        if (url == null) return null;
        try {
            return Uri.parse(url);
        } catch (Throwable e) {
            // Any failure yields null, which callers treat as "no match" or as LOAD.
            return null;
        }
    }

    /** True once the URL is back on gemini.google.com outside an /auth/ path. */
    public boolean isLoginFinishedUrl(String url) {
        Uri uri = parse(url);
        if (uri == null) return false;
        String host = uri.getHost();
        // The /auth/ test runs on the raw string, so it also counts in a query or fragment.
        return host != null && hostIs(host, "gemini.google.com") && !url.contains("/auth/");
    }

    public boolean isAllowedHost(String host) {
        return host != null && SiteConfig.INSTANCE.getALLOWED_HOSTS().stream().anyMatch(d -> hostIs(host, d));
    }

    public boolean isSiteHost(String host) {
        return host != null && SiteConfig.INSTANCE.getSITE_HOSTS().stream().anyMatch(d -> hostIs(host, d));
    }

    /** An https URL on one of the sign-in chain hosts. */
    public boolean isLoginChainUrl(String url) {
        Uri uri = parse(url);
        if (uri == null) return false;
        String host = uri.getHost();
        if (host == null) return false;
        // Plain http on a chain host is rejected.
        return isHttps(uri) && SiteConfig.INSTANCE.getSIGN_IN_CHAIN_HOSTS().stream().anyMatch(d -> hostIs(host, d));
    }

    /** Sign-in context = sign-in chain URL or login hop URL. */
    public boolean isSignInContextUrl(String url) {
        Uri uri = parse(url);
        if (uri == null) return false;
        // An unparseable URL is never a sign-in context.
        return isLoginChainUrl(url) || isLoginHopUrl(uri);
    }

    private boolean isMainFrameHostAllowed(Uri uri, boolean fromOrigin) {
        String host = uri.getHost();
        if (host == null) return false;
        // Any allowed host is accepted only when the caller asks for it.
        return SiteConfig.INSTANCE.getMAIN_FRAME_HOSTS().stream().anyMatch(d -> hostIs(host, d))
                || isLoginHopUrl(uri) || isChallengeUrl(uri)
                || (fromOrigin && isAllowedHost(host));
    }

    /**
     * WebView main-frame navigation policy. file: and content: are blocked, app schemes
     * (intent, market, geo, sms, tel, mailto) are handed off, http(s) URLs with a host load only on
     * main-frame hosts; everything else loads.
     */
    public Decision decideMainFrame(String url, boolean fromOrigin) {
        Uri uri = parse(url);
        // Unparseable input and URLs without a scheme, such as a bare relative path, load rather
        // than being refused.
        if (uri == null) return Decision.LOAD;
        String scheme = uri.getScheme();
        if (scheme != null) scheme = scheme.toLowerCase(java.util.Locale.ROOT);
        if (scheme == null) return Decision.LOAD;
        switch (scheme) {
            case "file":
            case "content":
                return Decision.BLOCK;
            case "intent":
            case "market":
            case "geo":
            case "sms":
            case "tel":
            case "mailto":
                return Decision.OPEN_EXTERNALLY;
            case "http":
            case "https":
                if (uri.getHost() == null || isMainFrameHostAllowed(uri, fromOrigin)) return Decision.LOAD;
                return Decision.OPEN_EXTERNALLY;
            default:
                // Unlisted schemes, such as javascript: or about:, load in place.
                return Decision.LOAD;
        }
    }

    /** WebView sub-frame policy: allowed hosts and login hops load, other hosts open externally. */
    public Decision decideFrame(String url) {
        Uri uri = parse(url);
        if (uri == null) return Decision.LOAD;
        String host = uri.getHost();
        if (host == null) return Decision.LOAD;
        // There is no scheme check here and no main-frame or challenge list, and hostless URLs
        // load.
        return isAllowedHost(host) || isLoginHopUrl(uri) ? Decision.LOAD : Decision.OPEN_EXTERNALLY;
    }

}
