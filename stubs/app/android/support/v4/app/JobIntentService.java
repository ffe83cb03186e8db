// Stand-in for the Android support library's JobIntentService: work is queued as a service start
// and handled one intent at a time off the main thread.
package android.support.v4.app;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public abstract class JobIntentService extends IntentService {
    public JobIntentService() {
        super("JobIntentService");
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        onHandleWork(intent);
    }

    /**
     * jobId is ignored here, unlike the library.
     */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
    }
}
