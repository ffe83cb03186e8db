/*
 * Reacts to Firebase instance-id token refreshes by queuing registration work through
 * IntentServiceGCMRegistration. This happens only when a non-empty device registration id is
 * already stored in UserPreferences. Any exception is caught and logged, and no work is queued.
 */
package lt.lanlelin.protegus.services;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import lt.lanlelin.protegus.AppContext;
import lt.lanlelin.protegus.UserPreferences;
import lt.lanlelin.protegus.support.NetworkUtils;

public class ServiceInstanceIDListen extends FirebaseInstanceIdService {

    /**
     * Unlike the message listener, this tries the application context before the AppContext
     * singleton.
     */
    private Context getContext() {
        Context context = this.getApplicationContext();
        if (context == null) context = AppContext.getInstance();
        if (context == null) context = this;
        return context;
    }

    @Override
    public void onTokenRefresh() {
        // The returned token is not used here; the queued work receives only the action string.
        FirebaseInstanceId.getInstance().getToken();
        try {
            // When the stored id is empty, nothing is queued and the refresh is ignored.
            if (!UserPreferences.getInstance().getDeviceRegistrationId().equals("")) {
                Context context = getContext();
                if (context == null) {
                    logMessage("Token refresh negalimas, nes nepavyko gaut konteksto.");
                    return;
                }
                Intent intent = new Intent(this, IntentServiceGCMRegistration.class);
                intent.setAction("action_register_to_gcm_and_send_token");
                IntentServiceGCMRegistration.enqueueWork(intent, context);
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                NetworkUtils.debugLog(false, "ServiceInstanceIDListen", e.getMessage());
            } else {
                logMessage("Token refresh nepavyko, bet klaidos teksto negauta.");
            }
        }
    }

    private void logMessage(String message) {
        // Logging is disabled.
    }

}
