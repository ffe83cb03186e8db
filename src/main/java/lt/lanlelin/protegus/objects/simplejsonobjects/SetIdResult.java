/*
 * Gson-mapped reply whose only content is the success flag from the JSON.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SetIdResult {
    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
