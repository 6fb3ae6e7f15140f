package com.brasabex.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does and waits for work that its background threads post back. */
final class AppTestSupport {
    private AppTestSupport() {}

    static MainActivity launch(Intent intent) {
        forgetFileProviderRoots();
        return Robolectric.buildActivity(MainActivity.class,
                intent.setClassName("com.brasabex.app", "com.brasabex.app.MainActivity")).setup().get();
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * FileProvider keeps the cache root it first resolved in a static map, while each Robolectric
     * test gets a new data directory; the map is emptied so the provider reads this test's root.
     */
    static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
