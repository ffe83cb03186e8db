/*
 * Gson-mapped reply to an area status change: a success flag, an error text, and the failed zones
 * as one raw string taken straight from the JSON.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class AreaStatusChangeResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    @SerializedName("failed_zones")
    private String failedZones;

    public String getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailedZones() {
        return failedZones;
    }
}
