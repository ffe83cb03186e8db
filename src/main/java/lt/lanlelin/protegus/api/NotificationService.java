/*
 * Declares the push-token update call. The device type and version are fixed in the route, and the
 * new and previous tokens are added as query parameters.
 */
package lt.lanlelin.protegus.api;

import lt.lanlelin.protegus.objects.simplejsonobjects.UpdatePushTokenResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NotificationService {
    @GET("api/notifications/update-token?device_type=android&version=3")
    Call<UpdatePushTokenResult> updatePushToken(@Query("device_token") String token,
                                         @Query("device_old_token") String oldToken);

}
