/*
 * Changes the status of one area, sending the area id, a PIN and icon_number, and reports the
 * result by local broadcast carrying the caller's step. The call runs synchronously on the
 * IntentService worker thread. A thrown exception gives a connection_error broadcast, and an API
 * refusal is split into failed zones or a plain error. A non-2xx reply gives request_error with
 * the HTTP code.
 */
package lt.lanlelin.protegus.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.AreaStatusChangeResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetAreaStatus extends IntentService {

    public IntentServiceSetAreaStatus() {
        super("IntentServiceSetAreaStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String icon_number = intent.getStringExtra("icon_number");
            String shortcut_id = intent.getStringExtra("shortcut_id");
            final Integer widget_id = intent.getIntExtra("widget_id", 0);
            // The area id arrives as the int extra "item_id" and is sent as its string form, so a
            // missing extra sends "0".
            Integer area_id = intent.getIntExtra("item_id", 0);
            String pin = intent.getStringExtra("area_pin");
            String step = intent.getStringExtra("step");

            Call<AreaStatusChangeResult> call = ProtegusClient.getService().setAreaStatus(area_id.toString(), pin, icon_number);

            // Stays null when execute throws, which ends handling after the connection_error
            // broadcast.
            Response<AreaStatusChangeResult> response = null;
            try {
                response = call.execute();
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    log(ex.getMessage());
                }
                // This broadcast adds step alongside the widget and shortcut ids, so area screens
                // can match it like the other replies.
                Intent message = new Intent("lt.protegus.BROADCAST")
                        .putExtra("widget_id", widget_id)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("step", step)
                        .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(message);
            }
            if (response == null) { return; }

            try {

                if (response.isSuccess()) {
                    AreaStatusChangeResult result = response.body();
                    if (result.isSuccess()) {
                        log("success");
                        // The success broadcast carries only step, with no widget or shortcut id.
                        Intent message = new Intent("lt.protegus.BROADCAST");
                        message.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                    } else {
                        // Any failed-zone value other than the literal "[]" is forwarded as the
                        // raw string under area_failed_zones instead of an error. An empty list
                        // falls through to the plain error message.
                        if (!result.getFailedZones().contentEquals("[]")) {
                            Intent message = new Intent("lt.protegus.BROADCAST")
                                    .putExtra("step", step)
                                    .putExtra("area_failed_zones", result.getFailedZones());
                            LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                        } else {
                            log("Failed to change Area status. " + result.getError());
                            Intent message = new Intent("lt.protegus.BROADCAST");
                            message.putExtra("error", result.getError());
                            message.putExtra("step", step);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                        }
                    }
                } else {
                    // A non-2xx reply sends the code as text, for example "403", together with the
                    // widget, shortcut and step values.
                    Intent message = new Intent("lt.protegus.BROADCAST")
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("step", step)
                            .putExtra("request_error", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                    log("Request failed");
                }
            } catch (Exception ex) {
                // An exception while reading the reply is only logged and sends no broadcast.
                if (ex.getMessage() != null) {
                    log(ex.getMessage());
                }
            }
        }
    }

    private void log(String msg) {
    }
}
