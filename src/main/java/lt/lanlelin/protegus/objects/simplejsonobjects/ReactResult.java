/*
 * Gson-mapped reply of just a success flag and an error string that is null when the JSON has no
 * error key.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class ReactResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }
}
