/*
 * Gson-mapped reply to a switch list request, holding a success flag, a logged-in flag and the
 * switch list as one raw string for the caller to parse.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class GetSwitchListResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("isLoggedIn")
    private boolean isLoggedIn;

    @SerializedName("switches")
    private String switches;

    public String getSwitches() {
        return switches;
    }

    public boolean getLoggedIn()
    {
        return isLoggedIn;
    }

    public boolean isSuccess() {
        return success;
    }
}
