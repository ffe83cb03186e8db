/*
 * Fetches the Firebase push token and registers it with the notification server as queued
 * background work. Work arrives through enqueueWork, and the intent action picks one of three
 * paths: fetch a token only, fetch and send it, or send the token already stored. State is shared
 * through UserPreferences: the current registration id, the previously registered id, and a sent
 * flag that is cleared before each fetch and set only after the server accepts a token.
 */
package lt.lanlelin.protegus.services;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import lt.lanlelin.protegus.AppContext;
import lt.lanlelin.protegus.R;
import lt.lanlelin.protegus.UserPreferences;
import lt.lanlelin.protegus.api.NotificationClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.UpdatePushTokenResult;
import lt.lanlelin.protegus.support.NetworkUtils;

public class IntentServiceGCMRegistration extends JobIntentService {
    // Logging is disabled in this build.
    private void log(String text)
    {
    }

    private static final String ACTION_RE_GCM = "action_register_to_gcm";
    private static final String ACTION_RE_GCM_SEND_TOKEN = "action_register_to_gcm_and_send_token";
    private static final String ACTION_SEND_TOKEN = "action_send_token";

    /**
     * Moves the current non-empty id into the old-id slot before it is replaced, so sendToken can
     * give the server both the new token and the one it replaces.
     */
    private void resaveStoredToken()
    {
        String token = UserPreferences.getInstance().getDeviceRegistrationId();
        if(!token.isEmpty())
            UserPreferences.getInstance().setOldDeviceRegistrationId(token);
    }
    @Override
    protected void onHandleWork(Intent intent) {
        handleAction(intent);
    }

    protected void handleAction(Intent intent) {
        if (intent != null) {
            log("Service GCM register started...");
            try {
                final String action = intent.getAction();
                if(action == null)
                {
                    log("Action is null");
                    return;
                }
                // An action matching none of the three constants falls through the switch and does
                // nothing.
                switch (action) {
                    case ACTION_RE_GCM:
                        registerToken(false);
                        break;
                    case ACTION_RE_GCM_SEND_TOKEN:
                        registerToken(true);
                        break;
                    case ACTION_SEND_TOKEN:
                        sendToken(UserPreferences.getInstance().getDeviceRegistrationId());
                        break;
                }

            } catch (Exception e) {
                if (e.getMessage() != null)
                    log(e.getMessage());
                else
                    log("Nepavyko atlikti veiksmo su GCM tokenu ir nebuvo klaidos teksto.");
            }
        }
    }

    /**
     * Every enqueue uses job id 1; JobIntentService expects one fixed id per service class.
     */
    public static void enqueueWork(Intent i, Context context) {
        JobIntentService.enqueueWork(context, IntentServiceGCMRegistration.class, 1, i);
    }

    private void registerToken(boolean sendTokenToServer)
    {
        // The sent flag is cleared first so it stays false if the fetch or the send fails.
        UserPreferences.getInstance().setGcmTokenSent(false);
        resaveStoredToken();
        String token = "";
        try {
            token = FirebaseInstanceId.getInstance().getToken(getString(R.string.gcm_sender_id), "FCM");
            log("GCM Registration Token: " + token);

            // The token goes to the server only when asked and when AppContext reports ready;
            // otherwise it is just stored for a later ACTION_SEND_TOKEN.
            if(sendTokenToServer && AppContext.getInstance().getReady())
                sendToken(token);
        } catch (Exception e) {
            log("Failed to complete token refresh " + e.getCause());
            token = "";
        }
        // After any failure the stored id becomes the empty string, which resaveStoredToken then
        // skips.
        UserPreferences.getInstance().setDeviceRegistrationId(token);
    }

    private void sendToken(String token) {
        try {
            log("Send FCM token [Param1:" + token + "] [Param2:" + UserPreferences.getInstance().getOldDeviceRegistrationId() + "]");
            // The first parameter is the token to register, and the second is the stored old id.
            retrofit2.Response<UpdatePushTokenResult> response =
            NotificationClient.getService().updatePushToken(token,
                    UserPreferences.getInstance().getOldDeviceRegistrationId()).execute();
            if (response.isSuccess()) {
                UpdatePushTokenResult result = response.body();
                if(result != null) {
                    log("status " + result.isSuccess());
                    // Only a confirmed success marks the token sent and makes it the new old id;
                    // an HTTP error is only logged, and a null body leaves preferences unchanged.
                    if(result.isSuccess())
                    {
                        UserPreferences.getInstance().setGcmTokenSent(true);
                        UserPreferences.getInstance().setOldDeviceRegistrationId(token);
                    }
                }
            } else
                NetworkUtils.debugLog(false, "GCMRegistration", response.errorBody().toString());
        }
        catch (Exception e) {
            log(e.toString());
        }
    }
}
