/*
 * Runs shortcut synchronization as queued background work. startSync enqueues the caller's intent,
 * and onHandleWork hands it to synchronizeShortcuts. That method posts the ids from the
 * "shortcuts" extra together with the device's ANDROID_ID, then removes each shortcut id the
 * backend returns as deletable. A non-2xx status or a result flagged unsuccessful skips removal.
 * Exceptions are caught and passed only to the logger.
 */
package lt.lanlelin.protegus.services;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;

import lt.lanlelin.protegus.ShortcutHelper;
import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.SynchronizeShortcutsResult;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Background job, queued through JobIntentService under job id 5, that tells the backend which shortcuts exist on
 * this device and removes those it marks deletable.
 */
public class IntentServiceSyncShortcuts extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        synchronizeShortcuts(intent);
    }

    protected void synchronizeShortcuts(Intent incomingIntent) {
        if (incomingIntent != null) {
            String[] shortcuts = incomingIntent.getStringArrayExtra("shortcuts");
            // The backend receives this per-device identifier alongside the list, so the shortcuts
            // are reported for this device in particular.
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Call<SynchronizeShortcutsResult> call = ProtegusClient.getService().syncShortcuts(shortcuts, androidId);
            try {
                // The blocking call is acceptable because JobIntentService runs onHandleWork off
                // the main thread.
                Response<SynchronizeShortcutsResult> response = call.execute();
                if (response.isSuccess()) {
                    logMessage("Synchronization successful on the backend.");
                    SynchronizeShortcutsResult result = response.body();
                    if (result.isSuccess()) {
                        logMessage("Is a success");
                        for (String id : result.getDeletable()) {
                            // Application context is used because the helper outlives nothing but
                            // this loop, and a fresh helper is built for each id.
                            new ShortcutHelper(getApplicationContext()).removeShortcutById(id);
                        }
                    } else {
                        logMessage("Is a failure");
                    }
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    logMessage(e.getMessage());
                } else {
                    logMessage("Nepavyko sinchronizuoti shortcutu. Klaidos tekstas negautas.");
                }
            }
        }
    }

    private void logMessage(String message) {
        // Logging is disabled.
    }

    public static void startSync(Intent incomingIntent, Context context) {
        // JobIntentService expects one fixed job id per service class, so every enqueue for this
        // class must keep using 5.
        enqueueWork(context, IntentServiceSyncShortcuts.class, 5, incomingIntent);
    }

}
