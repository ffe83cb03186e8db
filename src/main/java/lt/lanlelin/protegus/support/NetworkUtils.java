/*
 * Static helpers: debug logging that skips null tags or messages, a connectivity check through the
 * application context, and a process-wide id counter.
 */
package lt.lanlelin.protegus.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import lt.lanlelin.protegus.AppContext;

public class NetworkUtils {
    private static final AtomicInteger counter = new AtomicInteger(0);

    public static void debugLog(boolean isDebug, String tag, String message) {
        if (isDebug && tag != null && message != null) {
            Log.d(tag, message);
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A missing active network gives null, so false is returned; otherwise the network must be
        // both connected and available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
    }

    public static int nextId() {
        // The first call returns 1, then 2, 3 and so on, with no repeats across threads. After
        // Integer.MAX_VALUE the value wraps to negative.
        return counter.incrementAndGet();
    }
}
