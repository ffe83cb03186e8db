/*
 * Downloads UI text translations for a fixed list of keys and stores each one in UserPreferences
 * under the same key. The job is queued with id 2 and handleWork calls loadTranslations, which
 * sends the keys, parses the JSON reply and saves the values one by one. The request is
 * synchronous, and every outcome, including failure, is only written through
 * NetworkUtils.debugLog.
 */
package lt.lanlelin.protegus.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import lt.lanlelin.protegus.UserPreferences;
import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.TranslationResult;
import lt.lanlelin.protegus.support.NetworkUtils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetTranslation extends JobIntentService {

    private void loadTranslations() {
        NetworkUtils.debugLog(false, "ISGetTranslations", "Gaunami vertimai...");
        // The same array is sent to the server and then used to read the reply, so adding a key
        // here both requests it and stores it.
        String[] keys = new String[] {
                "mobileapp.errors.noConnection",
                "general.download.started",
                "general.download.finished",
                "mobileapp.errors.shortcutNotAvailable",
                "mobileapp.statuses.loadingSwitches",
                "mobileapp.titles.switchWidgetConfigurationHeader",
                "mobileapp.buttons.addWidget",
                "mobileapp.errors.switchListFailed",
                "mobileapp.buttons.logIn",
                "mobileapp.errors.notLoggedIn",
                "mobileapp.statuses.noSwitchesFound",
                "mobileapp.errors.connectionErrorTryAgain",
                "mobileapp.titles.clickToExit",
                "mobileapp.errors.pinTooShort",
                "mobileapp.statuses.loadingAreas",
                "mobileapp.statuses.noAreasFound",
                "mobileapp.titles.areaWidgetConfigurationHeader",
                "mobileapp.errors.areaListFailed",
                "systems.notifications.reactMessage",
                "mobileapp.errors.requestError",
                "systems.titles.bypassZones",
                "mobileapp.errors.areaPgmDisabled",
                "mobileapp.errors.areaPgmUnbound"
        };

        final Call<TranslationResult> call = ProtegusClient.getService().getTranslation(keys);

        try {
            final Response<TranslationResult> response = call.execute();
            if (response.isSuccess()) {
                TranslationResult result = response.body();
                if (result.isSuccess()) {
                    // getTranslations() is parsed as a JSON object whose names are the requested
                    // keys.
                    JSONObject jObject = new JSONObject(result.getTranslations());

                    for (String key : keys) {
                        // getString throws if a key is missing from the reply. The catch then
                        // stops the loop, so keys before it stay saved and the rest keep their old
                        // values.
                        String value = jObject.getString(key);
                        UserPreferences.getInstance().putPreference(key, value);
                    }

                } else {
                    NetworkUtils.debugLog(false, "ISGetTranslations", "Kazkodel nepavyko gauti vertimu. Atsakymas neigiamas.");
                }
            } else {
                NetworkUtils.debugLog(false, "ISGetTranslations", "Nepavyko gauti vertimu: " + response.errorBody().toString());
            }
        } catch (Exception ex) {
            NetworkUtils.debugLog(false, "ISGetTranslations", ex.toString());
        }

        NetworkUtils.debugLog(false, "ISGetTranslations", "Baigta");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        handleWork(intent);
    }

    /**
     * The intent's contents are ignored, so every enqueue triggers a full reload of all keys.
     */
    protected void handleWork(Intent intent) {
        loadTranslations();
    }

    public static void enqueueWork(Intent work, Context context) {
        // Job id 2 is fixed for this class, apart from the ids 3 and 4 used by the device-id and
        // icon services.
        enqueueWork(context, IntentServiceGetTranslation.class, 2, work);
    }
}
