/*
 * Registers this device's Android ID with the server along with two tags, and sets the app's
 * logged-in flag when the server accepts it. The job is queued with id 3, and handleWork makes one
 * synchronous call whose outcome is only logged, never broadcast.
 */
package lt.lanlelin.protegus.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import lt.lanlelin.protegus.AppContext;
import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.SetIdResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetId extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        handleWork(intent);
    }

    protected void handleWork(Intent intent) {
        if (intent != null) {
            log("Siunciamas irenginio ID...");
            // Settings.Secure.ANDROID_ID is the platform's per-device identifier string, read here
            // without any permission.
            String id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

            log("ID yra : " + id);

            String[] tags = new String[2];
            // App shortcuts exist from API 25 (N_MR1), so this tag tells the server whether the
            // device can use them. For example, an API 24 device sends "shortcuts_supported:no".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                tags[0] = "shortcuts_supported:yes";
            } else {
                tags[0] = "shortcuts_supported:no";
            }
            tags[1] = "device_type:android";

            Call<SetIdResult> call = ProtegusClient.getService().setId(id, tags);

            try {

                Response<SetIdResult> response = call.execute();

                if(response.isSuccess()) {
                    SetIdResult result = response.body();
                    if (result.isSuccess()) {
                        // The null check means the logged-in flag is set only when an AppContext
                        // instance exists at that moment; otherwise acceptance is just logged.
                        if (AppContext.getInstance() != null)
                            AppContext.getInstance().setLoggedIn(true);
                        log("Irenginio ID sekmingai nusiustas.");
                    } else {
                        log("Irenginio ID nebuvo priimtas.");
                    }
                } else {
                    log("Nepavyko nusiusti irenginio ID. Nepavyko uzklausa.");
                }

            } catch (Exception ex) {
                if (ex.getMessage() == null) {
                    log("Nepavyko nusiusti irenginio ID. Klaidos teksto nera.");
                } else {
                    log("Nepavyko nusiusti irenginio ID: " + ex.getMessage());
                }
            }

        }
    }

    /**
     * The arguments come in the order (context, work), unlike the other enqueueWork helpers here,
     * which take (work, context). Job id 3 is fixed for this class.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, IntentServiceSetId.class, 3, work);
    }

    private void log(String msg) {
    }
}
