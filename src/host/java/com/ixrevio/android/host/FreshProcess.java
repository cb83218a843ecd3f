package com.ixrevio.android.host;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * A fresh process for each run of the app, as a device starts one: Robolectric keeps one class loader for many
 * tests, so process-wide singletons the app sets once at start (Picasso's, FileProvider's roots) would outlive the run that set them.
 */
public final class FreshProcess {

    private FreshProcess() {
    }

    /** Runs reset() as loaded by the test's class loader, after a test, while its main looper still stands. */
    static void resetIn(ClassLoader testLoader) {
        try {
            testLoader.loadClass(FreshProcess.class.getName()).getMethod("reset").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the singletons of the run that ends. */
    public static void reset() throws ReflectiveOperationException {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Picasso last = (Picasso) singleton.get(null);
        singleton.set(null, null);
        if (last != null) {
            last.shutdown();
        }
        // FileProvider keeps each authority's roots, paths in the data directory of the run that ends
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
