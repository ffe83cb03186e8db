/*
 * Gson-mapped reply to the area list request; IntentServiceGetAreaList broadcasts the areas string
 * unparsed on success and otherwise broadcasts the logged-in flag.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class GetAreaListResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("isLoggedIn")
    private boolean isLoggedIn;

    @SerializedName("areas")
    private String areas;

    public String getAreas() {
        return areas;
    }

    public boolean getLoggedIn()
    {
        return isLoggedIn;
    }

    public boolean isSuccess() {
        return success;
    }
}
