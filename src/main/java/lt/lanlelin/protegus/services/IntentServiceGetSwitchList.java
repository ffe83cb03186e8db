/*
 * Fetches the list of switch pgms and hands it to the UI by a local "lt.protegus.SWITCH_LIST"
 * broadcast. The call runs synchronously on the IntentService worker thread. When the API reports
 * success, the broadcast carries the list under "list"; when it reports failure, it carries the
 * login flag under "error_not_logged_in".
 */
package lt.lanlelin.protegus.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.GetSwitchListResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchList extends IntentService {

    public IntentServiceGetSwitchList() {
        super("IntentServiceGetSwitchList");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            log("Begin");

            Call<GetSwitchListResult> call = ProtegusClient.getService().getSwitchPgmList();

            try {

                Response<GetSwitchListResult> response = call.execute();

                // A non-2xx reply and any exception from the call or the body send no broadcast,
                // so a receiver gets no answer in those cases.
                if (response.isSuccess()) {
                    log("Switches received.");

                    GetSwitchListResult result = response.body();
                    if (result.isSuccess()) {
                        log("Is a success");
                        Intent message = new Intent("lt.protegus.SWITCH_LIST");
                        message.putExtra("list", result.getSwitches());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                    } else {
                        log("Is a failure");
                        Intent message = new Intent("lt.protegus.SWITCH_LIST");
                        message.putExtra("error_not_logged_in", result.getLoggedIn());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                    }
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    private void log(String msg) {
    }
}
