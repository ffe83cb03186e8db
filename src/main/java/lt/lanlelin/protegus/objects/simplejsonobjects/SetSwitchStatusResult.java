/*
 * Gson-mapped reply to a switch status change; errors arrives as a two-dimensional string array,
 * while pgm and system are untyped objects that Gson fills with its generic maps, lists, strings
 * or numbers.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SetSwitchStatusResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("errors")
    private String[][] errors;

    @SerializedName("pgm")
    private Object pgm;

    @SerializedName("system")
    private Object system;

    public String[][] getErrors() {
        return errors;
    }

    public Object getPgm() {
        return pgm;
    }

    public Object getSystem()
    {
        return system;
    }

    public boolean isSuccess() {
        return success;
    }
}
