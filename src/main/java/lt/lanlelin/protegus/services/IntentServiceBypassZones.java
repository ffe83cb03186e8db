/*
 * Bypasses a set of zones in one area on the service's worker thread and reports the outcome
 * through a local broadcast. It reads the system, area, PIN, step and zone list from the intent,
 * turns the zones into a form map, runs the Retrofit call synchronously, and broadcasts a
 * connection error, an HTTP error code, or the server's result with an optional error text. The
 * step extra is copied into every broadcast it sends.
 */
package lt.lanlelin.protegus.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.ZoneBypassResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceBypassZones extends IntentService {
    // Logging is disabled in this build.
    private void log(String text)
    {
    }

    public IntentServiceBypassZones() {
        super("IntentServiceBypassZones");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Response<ZoneBypassResult> response = null;
            // Missing ids default to 0.
            int systemId = intent.getIntExtra("system_id", 0);
            int areaId = intent.getIntExtra("area_id", 0);
            String areaPin = intent.getStringExtra("area_pin");
            String step = intent.getStringExtra("step");

            ArrayList<String> zones = intent.getStringArrayListExtra("zones_to_bypass");

            Call<ZoneBypassResult> networkCall;

            // Each zone id becomes a key mapped to "on", e.g. zones [3, 7] give {3=on, 7=on}; a
            // duplicate id collapses into one entry.
            Map<String, String> zonesMap = new HashMap<>();

            for (String zone : zones) {
                zonesMap.put(zone, "on");
            }

            networkCall = ProtegusClient.getService().bypassZones(systemId,
                    areaId,
                    areaPin,
                    zonesMap);

            // execute() blocks, which onHandleIntent allows because IntentService runs it off the
            // main thread.
            try {
                response = networkCall.execute();
            } catch (Exception e) {
                log(e.getMessage());
                Intent localIntent =
                        new Intent("lt.protegus.BROADCAST")
                                .putExtra("step", step)
                                .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
            }

            // Null here means the call threw and the connection error broadcast has already gone
            // out, so nothing more is sent.
            if (response == null)
                return;

            try {
                if (response.isSuccess()) {
                    ZoneBypassResult result = response.body();
                    Intent localIntent =
                            new Intent("lt.protegus.BROADCAST")
                                    .putExtra("step", step);
                    if (!result.isSuccess()) {
                        localIntent.putExtra("error", result.getError());
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

                } else {
                    // A non-2xx reply sends the HTTP status code as a string, e.g. 500 becomes
                    // "500".
                    Intent localIntent =
                            new Intent("lt.protegus.BROADCAST")
                                    .putExtra("step", step)
                                    .putExtra("request_error", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                    log("Request failed");
                }
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
    }
}
