/*
 * Looks up one area's current status for a shortcut or a widget and reports it through a local
 * broadcast. The area id comes from a shortcut id of three parts separated by |, with area as the
 * middle part; the status is fetched synchronously, and when the widget id is 0 the launcher
 * shortcut is refreshed through ShortcutHelper. Every broadcast carries the step extra; the
 * outcome is a connection error, an HTTP error code, a server error text, a generic app error, or
 * the full area state.
 */
package lt.lanlelin.protegus.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus.ShortcutHelper;
import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.AreaStatusResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetAreaStatus extends IntentService {
    // Logging is disabled in this build.
    private void log(String text)
    {
    }

    public IntentServiceGetAreaStatus() {
        super("IntentServiceGetAreaStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        AreaStatusResult result;
        Response<AreaStatusResult> response = null;
        Call<AreaStatusResult> networkCall;
        String shortcutId = intent.getStringExtra("shortcut_id");
        int widgetId = intent.getIntExtra("widget_id", 0);
        String step = intent.getStringExtra("step");
        // With anything other than three parts areaId stays "0" and the request still goes out,
        // e.g. "5|area" asks for area 0.
        String areaId = "0";
        String[] shortcutParts = shortcutId.split("\\|");

        if(shortcutParts.length == 3)
        {
            areaId = shortcutParts[0];
            // A three-part id whose middle part is not area, e.g. "5|pgm|1", ends the work with no
            // broadcast.
            if(!shortcutParts[1].contentEquals("area"))
                return;
        }

        log("Getting current status of area " + shortcutId);
        networkCall = ProtegusClient.getService().getAreaStatus(areaId);

        // Blocking call, run on the IntentService worker thread.
        try {
            response = networkCall.execute();
        } catch (Exception e) {
            e.getMessage();
            Intent localIntent =
                    new Intent("lt.protegus.BROADCAST")
                            .putExtra("widget_id", widgetId)
                            .putExtra("shortcut_id", shortcutId)
                            .putExtra("step", step)
                            .putExtra("connection_error", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }

        // Null here means the call threw and the connection error broadcast has already been sent.
        if (response == null)
            return;

        try {
            if (response.isSuccess()) {
                log("Area status received, updating icon.");
                result = response.body();
                if (result.isSuccess()) {

                    String name = result.getName();
                    Integer system_id = result.getSystem_id();
                    Integer area_id = result.getArea_id();
                    String icon = result.getStatus();

                    // Widget id 0, the default when the extra is missing, is handled as a shortcut
                    // request, so the shortcut itself is updated before the broadcast.
                    if (widgetId == 0) {
                        ShortcutHelper sh = new ShortcutHelper(getApplicationContext());
                        sh.updateShortcut(shortcutId, result.isAlarmed(), false, name, icon, "area", area_id);
                    }

                    // widget_type is always 2 here; the status string travels as icon_number, and
                    // the two int flags become booleans that are true only for 1.
                    Intent localIntent =
                            new Intent("lt.protegus.BROADCAST")
                                    .putExtra("area_id", area_id)
                                    .putExtra("system_id", system_id)
                                    .putExtra("widget_id", widgetId)
                                    .putExtra("shortcut_id", shortcutId)
                                    .putExtra("icon_number", icon)
                                    .putExtra("widget_type", 2)
                                    .putExtra("ask_for_pin", result.isAsk_for_pin())
                                    .putExtra("no_stay_sleep_buttons", result.isNo_stay_sleep())
                                    .putExtra("step", step)
                                    .putExtra("area_alarmed", result.isAlarmed())
                                    .putExtra("can_react", result.isReact())
                                    .putExtra("app_password", result.isUsePassword())
                                    .putExtra("area_bound_to_pgm", result.isAreaBoundToPgm() == 1)
                                    .putExtra("pgm_enabled", result.isPgmEnabled() == 1);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

                } else {
                    log("Failed to get area status. " + result.getError());
                    // Unlike the other broadcasts, the server-error and app-error ones omit
                    // widget_id and shortcut_id, carrying only error and step.
                    Intent localIntent =
                            new Intent("lt.protegus.BROADCAST");
                    localIntent.putExtra("error", result.getError());
                    localIntent.putExtra("step", step);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                }
            } else {
                Intent localIntent =
                        new Intent("lt.protegus.BROADCAST")
                                .putExtra("widget_id", widgetId)
                                .putExtra("shortcut_id", shortcutId)
                                .putExtra("step", step)
                                .putExtra("request_error", Integer.toString(response.code()));
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
            }
        } catch (Exception e) {
            // Any exception while reading the reply, including a null body, ends in a generic App
            // error broadcast.
            log(e.getMessage());
            Intent localIntent =
                    new Intent("lt.protegus.BROADCAST");
            localIntent.putExtra("error", "App error");
            localIntent.putExtra("step", step);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }


}
