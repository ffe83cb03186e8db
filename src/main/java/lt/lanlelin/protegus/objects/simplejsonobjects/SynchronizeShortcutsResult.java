/*
 * Gson-mapped reply to a shortcut sync, carrying a success flag and the strings listed under
 * deletable; the array is null when that key is absent.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SynchronizeShortcutsResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("deletable")
    private String[] deletable;

    public String[] getDeletable()
    {
        return deletable;
    }

    public boolean isSuccess() {
        return success;
    }
}
