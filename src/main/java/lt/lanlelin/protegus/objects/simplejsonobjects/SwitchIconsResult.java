/*
 * Gson-mapped reply listing switch icons: the icons as one raw string plus the JSON numbers array,
 * read through getNumbers.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SwitchIconsResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("icons")
    private String icons;

    @SerializedName("numbers")
    private int[] iconNumbers;

    public String getIcons() {
        return icons;
    }

    public int[] getNumbers() {
        return iconNumbers;
    }

    public boolean isSuccess() {
        return success;
    }
}
