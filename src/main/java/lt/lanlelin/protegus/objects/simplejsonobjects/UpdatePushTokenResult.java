/*
 * Gson-mapped reply to the push token update; IntentServiceGCMRegistration reads only its success
 * flag.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class UpdatePushTokenResult {
    @SerializedName("success")
    private boolean success;

    public boolean isSuccess()
    {
        return success;
    }
}
