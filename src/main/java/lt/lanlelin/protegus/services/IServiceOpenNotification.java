/*
 * Turns a notification tap into an app launch: when the incoming intent carries a path extra, it
 * starts MainActivity with that path and a flag marking it as coming from a notification; without
 * the extra nothing happens.
 */
package lt.lanlelin.protegus.services;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus.activities.MainActivity;
import lt.lanlelin.protegus.support.NetworkUtils;

public class IServiceOpenNotification extends IntentService {
    private static final String TAG = "IServiceOpenNotif";

    public IServiceOpenNotification() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("path")) {
            NetworkUtils.debugLog(false, TAG, "starting MainActivity");
            String path = intent.getStringExtra("path");
            Intent newIntent = new Intent(this, MainActivity.class);
            newIntent.putExtra("path", path);
            newIntent.putExtra("path_from_notification", true);
            // A service has no activity task of its own, so Android requires NEW_TASK to start an
            // activity from here.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(newIntent);

        }
    }
}
