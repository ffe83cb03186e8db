/*
 * Gson-mapped reply describing one area: its name, system and area ids, a status string, and flags
 * for PIN prompts, hidden stay/sleep buttons, alarm, reaction, password use and pgm binding.
 * IntentServiceGetAreaStatus reads every getter here and forwards the values in its broadcast,
 * sending the status string as the icon number.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class AreaStatusResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    @SerializedName("name")
    private String name;

    /**
     * Boxed Integer ids stay null when the key is absent from the JSON, while the primitive fields
     * fall back to false or 0.
     */
    @SerializedName("system_id")
    private Integer system_id;

    @SerializedName("area_id")
    private Integer area_id;

    @SerializedName("status")
    private String status;

    @SerializedName("ask_for_pin")
    private boolean ask_for_pin;

    @SerializedName("no_stay_sleep_buttons")
    private boolean no_stay_sleep;

    @SerializedName("alarmed")
    private boolean alarmed;

    @SerializedName("can_react")
    private boolean react;

    /**
     * Parsed as an int, not a boolean; IntentServiceGetAreaStatus treats only 1 as bound, so 0, 2
     * or any other number counts as not bound.
     */
    @SerializedName("is_bound_to_pgm")
    private int isAreaBoundToPgm;

    /**
     * Also an int flag; IntentServiceGetAreaStatus converts it with == 1.
     */
    @SerializedName("pgm_enabled")
    private int isPgmEnabled;

    @SerializedName("use_password")
    private boolean usePassword;

    public String getError() {
        return error;
    }

    public String getName()
    {
        return name;
    }

    public Integer getSystem_id()
    {
        return system_id;
    }

    public Integer getArea_id() {
        return area_id;
    }

    public String getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isAsk_for_pin() {
        return ask_for_pin;
    }

    public boolean isNo_stay_sleep() {
        return no_stay_sleep;
    }

    public boolean isAlarmed() {
        return alarmed;
    }

    public boolean isReact() {
        return react;
    }

    public int isAreaBoundToPgm() {
        return isAreaBoundToPgm;
    }

    public int isPgmEnabled() {
        return isPgmEnabled;
    }

    public boolean isUsePassword() {
        return usePassword;
    }
}
