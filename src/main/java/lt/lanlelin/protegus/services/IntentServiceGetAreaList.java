/*
 * Fetches the area list in the background and publishes it through a local broadcast on the area
 * list action. A successful reply sends the areas string unparsed under list; a reply with success
 * false sends the server's logged-in flag instead.
 */
package lt.lanlelin.protegus.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.objects.simplejsonobjects.GetAreaListResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetAreaList extends IntentService {

    public IntentServiceGetAreaList() {
        super("IntentServiceGetAreaList");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            GetAreaListResult result;
            Call<GetAreaListResult> call = ProtegusClient.getService().getAreaList();

            try {
                Response<GetAreaListResult> response = call.execute();

                // A non-2xx HTTP reply or any exception sends no broadcast at all, so receivers
                // hear nothing in those cases.
                if (response.isSuccess()) {
                    result = response.body();
                    if(result.isSuccess()) {
                        Intent localIntent =
                                new Intent("lt.protegus.AREA_LIST")
                                        .putExtra("list", result.getAreas());

                        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                    }
                    else
                    {
                        // The error_not_logged_in extra carries the raw isLoggedIn value from the
                        // reply.
                        Intent localIntent =
                                new Intent("lt.protegus.AREA_LIST")
                                        .putExtra("error_not_logged_in", result.getLoggedIn());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                    }
                }
            } catch (Exception exception) {
                String text =  exception.getMessage();
            }
        }
    }
}
