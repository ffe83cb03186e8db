/*
 * Fetches the current state of one pgm output for a launcher shortcut or widget and reports it by
 * local broadcast. onHandleIntent reads shortcut_id and widget_id from the intent and takes the
 * item id from the shortcut id. It then runs the status call synchronously and turns each outcome
 * into an "lt.protegus.BROADCAST" intent. A good status goes through invalidateShortcut, which
 * also redraws the pinned shortcut when no widget id was given. A thrown exception, a server-side
 * failure and a non-2xx HTTP reply each carry their own extra (connection_error, error,
 * request_error), so a receiver can tell them apart.
 */
package lt.lanlelin.protegus.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.regex.Pattern;

import lt.lanlelin.protegus.ShortcutHelper;
import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.PgmStatusResult;

import retrofit2.Call;
import retrofit2.Response;

/**
 * IntentService handles each intent on its own worker thread, one at a time, so the blocking
 * call.execute() below does not run on the main thread.
 */
public class IntentServiceGetPgmStatus extends IntentService {

    public IntentServiceGetPgmStatus() {
        super("IntentServiceGetPgmStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the status here! :D
        if (intent != null) {
            final String shortcut_id = intent.getStringExtra("shortcut_id");
            // A missing widget_id extra becomes 0, and invalidateShortcut treats 0 as "no widget",
            // which is the case where it updates the launcher shortcut.
            final Integer widget_id = intent.getIntExtra("widget_id", 0);
            String item_id = "0";

            // The shortcut id is split on a literal "|", e.g. "12|pgm|5" gives item "12" and
            // type "pgm". Any other part count leaves item_id at "0" and skips the type check.
            String[] extract = shortcut_id.split(Pattern.quote("|"));
            if (extract.length == 3) {
                item_id = extract[0];
                String type = extract[1];
                // A three-part id whose middle part is not "pgm", for example "12|switch|5", ends
                // the handling here with no request and no broadcast.
                if (!type.contentEquals("pgm")) {
                    return;
                }
            }

            log("Getting current status of pgm " + shortcut_id);

            // The item id goes to the server as the text taken from the shortcut id, with no
            // numeric check.
            Call<PgmStatusResult> call = ProtegusClient.getService().getPgmStatus(item_id);

            // Stays null when execute throws, so the check after the catch stops handling once the
            // connection_error broadcast has gone out.
            Response<PgmStatusResult> response = null;
            try {
                response = call.execute();
            } catch (Exception ex) {
                ex.getMessage();
                // Any exception from execute is reported as connection_error=true rather than as
                // an HTTP code.
                Intent message = new Intent("lt.protegus.BROADCAST")
                        .putExtra("widget_id", widget_id)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(message);
            }
            if (response == null) return;

            try {

                // This is the HTTP-level check on the Retrofit response; result.isSuccess() below
                // is the API's own success flag inside the body.
                if (response.isSuccess()) {
                    log("Pgm status received, updating icon.");
                    PgmStatusResult result = response.body();
                    if (result.isSuccess()) {
                        boolean is_on = result.isOn();
                        boolean is_enabled = result.isEnabled();
                        String name = result.getName();
                        String icon_number = result.getIcon();
                        Integer pgm_id = result.getPgm_id();
                        Integer result_system_id = result.getSystem_id();
                        invalidateShortcut(is_on, is_enabled, name, icon_number, pgm_id, shortcut_id, widget_id, result_system_id);
                    } else {
                        // The server answered but reported failure, and its error text is
                        // forwarded unchanged under "error".
                        Intent message = new Intent("lt.protegus.BROADCAST")
                                .putExtra("widget_id", widget_id)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("error", result.getError());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                    }
                } else {
                    // For a non-2xx reply the status code is sent as text, so 500 arrives as
                    // "500".
                    Intent message = new Intent("lt.protegus.BROADCAST")
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("request_error", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * Publishes a received status. The launcher shortcut is rewritten with type "pgm" only when
     * widget_id is 0, and the broadcast is sent in both cases so widgets and open screens can
     * update too.
     */
    private void invalidateShortcut(boolean is_on, boolean is_enabled, String pgm_name, String icon_number, Integer pgm_id, String shortcut_id, Integer widget_id, Integer system_id) {
        if (widget_id == 0) {
            new ShortcutHelper(getApplicationContext()).updateShortcut(shortcut_id, is_on, is_enabled, pgm_name, icon_number, "pgm", pgm_id);
        }
        // widget_type 1 marks this as a pgm status, while IntentServiceGetSwitchStatus sends the
        // same broadcast with widget_type 0.
        Intent message = new Intent("lt.protegus.BROADCAST")
                .putExtra("icon_number", icon_number)
                .putExtra("is_on", is_on)
                .putExtra("enabled", is_enabled)
                .putExtra("pgm_id", pgm_id)
                .putExtra("system_id", system_id)
                .putExtra("widget_id", widget_id)
                .putExtra("shortcut_id", shortcut_id)
                .putExtra("widget_type", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    private void log(String msg) {
    }
}
