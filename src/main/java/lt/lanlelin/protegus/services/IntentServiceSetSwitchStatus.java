/*
 * Sends one switch on/off request to the backend and reports the outcome through a local broadcast
 * on the "lt.protegus.BROADCAST" action. The system, pgm and target state come from intent extras.
 * The widget and shortcut ids are only echoed back so receivers can tell which control the reply
 * belongs to. At most one broadcast goes out: a connection error, an HTTP error code, a refused
 * change with its first error text, or the new pgm state. An exception while reading the reply
 * sends none.
 */
package lt.lanlelin.protegus.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.SetSwitchStatusResult;

import org.json.JSONObject;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetSwitchStatus extends IntentService {

    public IntentServiceSetSwitchStatus() {
        super("IntentServiceSetSwitchStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String shortcutID = intent.getStringExtra("shortcut_id");
            // Missing extras fall back to defaults: is_on to false, so the request asks for state
            // 0, and every id to 0.
            Boolean isOn = intent.getBooleanExtra("is_on", false);
            Integer pgmID = intent.getIntExtra("pgm_id", 0);
            Integer systemID = intent.getIntExtra("system_id", 0);
            Integer widgetID = intent.getIntExtra("widget_id", 0);
            int widgetType = intent.getIntExtra("widget_type", 0);

            // IntentService handles intents one at a time on a worker thread, so the blocking
            // execute below does not stall the UI. The boolean is sent as 1 or 0, and the system
            // id goes as a string.
            Call<SetSwitchStatusResult> call = ProtegusClient.getService()
                .setSwitchStatus(systemID.toString(), pgmID, isOn ? 1 : 0);
            Response<SetSwitchStatusResult> response = null;
            try {
                response = call.execute();
            } catch (Exception e) {
                logMessage(e.getMessage());
                Intent in = new Intent("lt.protegus.BROADCAST")
                    .putExtra("widget_id", widgetID)
                    .putExtra("shortcut_id", shortcutID)
                    .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(in);
            }
            // A connection failure leaves response null, so after its broadcast the method stops
            // here.
            if (response == null) return;

            try {
                // A non-2xx status is reported as its code in string form, e.g. "500", with no pgm
                // state.
                if (!response.isSuccess()) {
                    Intent in = new Intent("lt.protegus.BROADCAST")
                        .putExtra("widget_id", widgetID)
                        .putExtra("shortcut_id", shortcutID)
                        .putExtra("request_error", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                    logMessage("Request failed");
                } else {
                    SetSwitchStatusResult result = response.body();
                    if (result.isSuccess()) {
                        logMessage("success");
                        // The pgm payload goes through Gson before it is parsed as JSON; the "on",
                        // "icon_number" and "enabled" keys are required, and a missing one throws
                        // into the outer catch, so nothing is broadcast.
                        String fullPgm = new Gson().toJson(result.getPgm());
                        JSONObject pgm = new JSONObject(fullPgm);
                        Integer onStatus = pgm.getInt("on");
                        Integer iconNumber = pgm.getInt("icon_number");
                        Integer enabled = pgm.getInt("enabled");
                        Intent in = new Intent("lt.protegus.BROADCAST")
                            .putExtra("icon_number", iconNumber)
                            .putExtra("is_on", onStatus == 1)
                            .putExtra("enabled", enabled == 1)
                            .putExtra("pgm_id", pgmID)
                            .putExtra("system_id", systemID)
                            .putExtra("shortcut_id", shortcutID)
                            .putExtra("widget_id", widgetID)
                            .putExtra("widget_type", widgetType);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                    } else {
                        logMessage("Failed to change PGM status. " + Arrays.deepToString(result.getErrors()));
                        Intent in = new Intent("lt.protegus.BROADCAST")
                            .putExtra("pgm_id", pgmID)
                            .putExtra("system_id", systemID)
                            .putExtra("shortcut_id", shortcutID);
                        // Errors come as an array of arrays, and only the first text of the first
                        // group is passed on. When either level is empty, the broadcast carries no
                        // "error" extra.
                        if (result.getErrors().length > 0 && result.getErrors()[0].length > 0) {
                            in.putExtra("error", result.getErrors()[0][0]);
                        }
                        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
                    }
                }
            } catch (Exception e) {
                logMessage(e.getMessage());
            }
        }
    }

    private void logMessage(String message) {
        // Logging is disabled.
    }

}
