/*
 * Exposes SiteConfig.querySelectorJs through the one-argument method a, for composerLookupJs.
 */
package com.brasabex.app;

import p2.l_2;

public final class SelectorLookupFunction implements l_2 {
    @Override
    public final Object a(Object selector) {
        return SiteConfig.querySelectorJs((String) selector);
    }
}
