/*
 * Gson-mapped reply carrying one switch's state: a success flag, error text, name, system and pgm
 * ids, on/off state, icon name and enabled flag.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SwitchStatusResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    @SerializedName("name")
    private String name;

    /**
     * Boxed Integer ids stay null when the key is missing from the JSON, unlike the boolean
     * fields, which stay false.
     */
    @SerializedName("system_id")
    private Integer system_id;

    @SerializedName("pgm_id")
    private Integer pgm_id;

    @SerializedName("on")
    private boolean on;

    @SerializedName("icon")
    private String icon;

    @SerializedName("enabled")
    private boolean enabled;

    public String getError() {
        return error;
    }

    public String getName() {
        return name;
    }

    public Integer getSystem_id() {
        return system_id;
    }

    public Integer getPgm_id() {
        return pgm_id;
    }

    public boolean isOn() {
        return on;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSuccess() {
        return success;
    }
}
