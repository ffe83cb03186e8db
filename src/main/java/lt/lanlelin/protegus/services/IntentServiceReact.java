/*
 * Sends a react request for one area of one system and reports the outcome by a local broadcast
 * tagged with the caller's step value. Missing system_id or area_id extras default to 0 and are
 * sent as 0. A receiver tells outcomes apart by the extras: step alone on success, error with the
 * server text on API failure, request_error with the HTTP code on a non-2xx reply, and error "App
 * error" for any exception.
 */
package lt.lanlelin.protegus.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.ReactResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceReact extends IntentService {

    public IntentServiceReact() {
        super("IntentServiceReact");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final int system_id = intent.getIntExtra("system_id", 0);
            final int area_id = intent.getIntExtra("area_id", 0);
            // step is copied unchanged into every broadcast so the receiver can match the reply to
            // its request.
            final String step = intent.getStringExtra("step");

            Call<ReactResult> call = ProtegusClient.getService().react(system_id, area_id);

            try {

                Response<ReactResult> response = call.execute();

                if (response.isSuccess()) {
                    ReactResult result = response.body();
                    if (result.isSuccess()) {
                        Intent message = new Intent("lt.protegus.BROADCAST");
                        message.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(message);

                    } else {
                        log("Failed react. " + result.getError());

                        Intent message = new Intent("lt.protegus.BROADCAST");
                        message.putExtra("error", result.getError());
                        message.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                    }
                } else {
                    Intent message = new Intent("lt.protegus.BROADCAST")
                            .putExtra("step", step)
                            .putExtra("request_error", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                }
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    log("Failed to react. " + ex.getMessage());
                }
                // Unlike the status services, a thrown exception here is reported as error "App
                // error" rather than connection_error.
                Intent message = new Intent("lt.protegus.BROADCAST");
                message.putExtra("error", "App error");
                message.putExtra("step", step);
                LocalBroadcastManager.getInstance(this).sendBroadcast(message);
            }
        }
    }

    private void log(String msg) {
    }
}
