/*
 * Fetches the current state of one switch for a launcher shortcut or widget and reports it by
 * local broadcast. The item id comes from the shortcut id, and the status call runs synchronously
 * on the IntentService worker thread. A good result goes through invalidateShortcut, which redraws
 * the shortcut when no widget id was given and then broadcasts the state. A thrown exception, a
 * server-side failure and a non-2xx reply are broadcast with connection_error, error or
 * request_error respectively.
 */
package lt.lanlelin.protegus.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.regex.Pattern;

import lt.lanlelin.protegus.ShortcutHelper;
import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.SwitchStatusResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchStatus extends IntentService {

    public IntentServiceGetSwitchStatus() {
        super("IntentServiceGetSwitchStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the status here! :D
        if (intent != null) {
            final String shortcut_id = intent.getStringExtra("shortcut_id");
            // A missing widget_id extra becomes 0, which invalidateShortcut reads as "update the
            // launcher shortcut".
            final Integer widget_id = intent.getIntExtra("widget_id", 0);
            String item_id = "0";

            // "12|switch|5" gives item "12"; an id without exactly three parts queries item
            // "0" without a type check.
            String[] extract = shortcut_id.split(Pattern.quote("|"));
            if (extract.length == 3) {
                item_id = extract[0];
                String type = extract[1];
                // An id with three parts but a type other than "switch", such as "12|pgm|5", is
                // dropped silently: nothing is requested or broadcast.
                if (!type.contentEquals("switch")) {
                    return;
                }
            }

            log("Getting current status of switch " + shortcut_id);

            // The item id is sent as the raw text from the shortcut id.
            Call<SwitchStatusResult> call = ProtegusClient.getService().getSwitchStatus(item_id);

            // Left null when execute throws, so handling stops after the connection_error
            // broadcast.
            Response<SwitchStatusResult> response = null;
            try {
                response = call.execute();
            } catch (Exception ex) {
                log(ex.getMessage());
                // Every exception from execute is reported the same way, as connection_error=true
                // with the widget and shortcut ids.
                Intent message = new Intent("lt.protegus.BROADCAST")
                        .putExtra("widget_id", widget_id)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(message);
            }
            if (response == null) { return; }

            try {

                // This checks the HTTP status of the Retrofit response, while result.isSuccess()
                // checks the API's flag in the body.
                if (response.isSuccess()) {
                    log("Status received, updating icon.");
                    SwitchStatusResult result = response.body();
                    if (result.isSuccess()) {
                        boolean is_on = result.isOn();
                        boolean is_enabled = result.isEnabled();
                        String name = result.getName();
                        String icon_number = result.getIcon();
                        Integer pgm_id = result.getPgm_id();
                        Integer result_system_id = result.getSystem_id();
                        invalidateShortcut(is_on, is_enabled, name, icon_number, pgm_id, shortcut_id, widget_id, result_system_id);
                    } else {
                        // The server answered but refused, and its message is passed on under
                        // "error".
                        Intent message = new Intent("lt.protegus.BROADCAST")
                                .putExtra("widget_id", widget_id)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("error", result.getError());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                    }
                } else {
                    // A non-2xx reply sends its code as text, so a 401 becomes "401".
                    Intent message = new Intent("lt.protegus.BROADCAST")
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("request_error", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                }
            } catch (Exception ex) {
                log(ex.getMessage());
            }
        }
    }

    /**
     * Publishes a received switch state; only the shortcut update depends on widget_id being 0.
     */
    private void invalidateShortcut(boolean is_on, boolean is_enabled, String pgm_name, String icon_number, Integer pgm_id, String shortcut_id, Integer widget_id, Integer system_id) {
        // This if has no braces, so only the updateShortcut call is conditional and the broadcast
        // below always runs.
        if (widget_id == 0)
            new ShortcutHelper(getApplicationContext()).updateShortcut(shortcut_id, is_on, is_enabled, pgm_name, icon_number, "switch", pgm_id);
        // widget_type 0 marks a switch status, while IntentServiceGetPgmStatus sends 1 for pgm
        // outputs.
        Intent message = new Intent("lt.protegus.BROADCAST")
                .putExtra("icon_number", icon_number)
                .putExtra("is_on", is_on)
                .putExtra("enabled", is_enabled)
                .putExtra("pgm_id", pgm_id)
                .putExtra("system_id", system_id)
                .putExtra("widget_id", widget_id)
                .putExtra("shortcut_id", shortcut_id)
                .putExtra("widget_type", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    private void log(String msg) {
    }
}
