/*
 * Exposes SiteConfig.querySelectorJs as a Function1, for composerLookupJs.
 */
package com.brasabex.app;

import kotlin.jvm.functions.Function1;

public final class SelectorLookupFunction implements Function1<String, CharSequence> {
    @Override
    public final CharSequence invoke(String selector) {
        return SiteConfig.querySelectorJs(selector);
    }
}
