/*
 * Process-wide store for UI strings and device state, backed by the shared preferences file
 * "protegus_app_user". On first construction it seeds default English texts for the keys the
 * screens read, leaving existing values untouched. The two connection error texts are rewritten
 * every time. Screens read these texts through getPreference and may replace them with
 * putPreference. The same file also holds the device registration ids, a sent flag for the GCM
 * token and a notification id.
 */
package lt.lanlelin.protegus;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences {

    /**
     * Created eagerly when the class is first used, so AppContext.getInstance() must already
     * return a usable context by then.
     */
    private static final UserPreferences instance = new UserPreferences();

    private final SharedPreferences prefs;

    /**
     * Each construction re-runs the seeding against the same file; getInstance returns the single
     * shared instance.
     */
    public UserPreferences()
    {
        prefs = AppContext.getInstance().getSharedPreferences("protegus_app_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only absent keys get defaults, so any value already stored, for example through
        // putPreference, is kept.
        if (!prefs.contains("mobileapp.errors.noConnection"))
            editor.putString("mobileapp.errors.noConnection", "No internet connection");
        if (!prefs.contains("general.download.started"))
            editor.putString("general.download.started", "Downloading ...");
        if (!prefs.contains("general.download.finished"))
            editor.putString("general.download.finished", "Download complete");
        if (!prefs.contains("mobileapp.errors.shortcutNotAvailable"))
            editor.putString("mobileapp.errors.shortcutNotAvailable", "Delete this manually.");
        if (!prefs.contains("mobileapp.statuses.loadingSwitches"))
            editor.putString("mobileapp.statuses.loadingSwitches", "Loading list of switches.");
        if (!prefs.contains("mobileapp.titles.switchWidgetConfigurationHeader"))
            editor.putString("mobileapp.titles.switchWidgetConfigurationHeader", "Select the switch");
        if (!prefs.contains("mobileapp.buttons.addWidget"))
            editor.putString("mobileapp.buttons.addWidget", "Add");
        if (!prefs.contains("mobileapp.errors.switchListFailed"))
            editor.putString("mobileapp.errors.switchListFailed", "Unable to retrieve the list.");
        if (!prefs.contains("mobileapp.buttons.logIn"))
            editor.putString("mobileapp.buttons.logIn", "Log in");
        if (!prefs.contains("mobileapp.errors.notLoggedIn"))
            editor.putString("mobileapp.errors.notLoggedIn", "Not logged in.");
        if (!prefs.contains("mobileapp.statuses.noSwitchesFound"))
            editor.putString("mobileapp.statuses.noSwitchesFound", "No switches to chose from.");
        if (!prefs.contains("mobileapp.errors.connectionErrorTryAgain"))
            editor.putString("mobileapp.errors.connectionErrorTryAgain", "Connection error.");
        if (!prefs.contains("mobileapp.titles.clickToExit"))
            editor.putString("mobileapp.titles.clickToExit", "Click again to exit.");
        if (!prefs.contains("mobileapp.errors.pinTooShort"))
            editor.putString("mobileapp.errors.pinTooShort", "Incorrect PIN length. Must be 4 digits.");
        if (!prefs.contains("mobileapp.statuses.loadingAreas"))
            editor.putString("mobileapp.statuses.loadingAreas", "Loading list of areas.");
        if (!prefs.contains("mobileapp.statuses.noAreasFound"))
            editor.putString("mobileapp.statuses.noAreasFound", "No areas found.");
        if (!prefs.contains("mobileapp.errors.areaListFailed"))
            editor.putString("mobileapp.errors.areaListFailed", "Failed to load area list.");
        if (!prefs.contains("mobileapp.titles.areaWidgetConfigurationHeader"))
            editor.putString("mobileapp.titles.areaWidgetConfigurationHeader", "Choose an Area.");
        if (!prefs.contains("systems.notifications.reactMessage"))
            editor.putString("systems.notifications.reactMessage", "Do react?");
        if (!prefs.contains("mobileapp.errors.requestError"))
            editor.putString("mobileapp.errors.requestError", "Request error: ");
        if (!prefs.contains("systems.titles.bypassZones"))
            editor.putString("systems.titles.bypassZones", "Bypass zones");
        if (!prefs.contains("mobileapp.errors.areaPgmDisabled"))
            editor.putString("mobileapp.errors.areaPgmDisabled", "Output assigned to this area is no longer enabled");
        if (!prefs.contains("mobileapp.errors.areaPgmUnbound"))
            editor.putString("mobileapp.errors.areaPgmUnbound", "Output no longer assigned to this area.");
        // Written unconditionally, so any stored value for these two keys is replaced each time
        // the class initializes.
        editor.putString("mobileapp.errors.badHost", "ERROR: Host name could not be resolved. \n\nIf this error repeats, please contact us at");
        editor.putString("mobileapp.errors.connectionTimedout", "ERROR: Connection to the server has timed out. Please make sure you are connected to an internet and try again.\n\nIf this error repeats, please contact us at");
        // apply updates the in-memory values at once, so getPreference sees the defaults
        // immediately even before the disk write ends.
        editor.apply();
    }

    public static UserPreferences getInstance() { return instance; }

    public String getDeviceRegistrationId() {
        // Returns an empty string when no id has been stored.
        return prefs.getString("device_registration_id", "");
    }

    public void setDeviceRegistrationId(String deviceRegistrationId) {
        prefs.edit().putString("device_registration_id", deviceRegistrationId).apply();
    }

    public String getOldDeviceRegistrationId() {
        return prefs.getString("old_device_registration_id", "");
    }

    public boolean isGcmTokenSent()
    {
        return prefs.getBoolean("gcm_token_sent", false);
    }

    public void setGcmTokenSent(boolean gcmTokenSent)
    {
        prefs.edit().putBoolean("gcm_token_sent", gcmTokenSent).apply();
    }

    public int getNotificationId()
    {
        // Returns 0 until setNotificationId stores a value.
        return prefs.getInt("notificationId", 0);
    }

    public void setOldDeviceRegistrationId(String deviceRegistrationId) {
        prefs.edit().putString("old_device_registration_id", deviceRegistrationId).apply();
    }
    public void setNotificationId(int id)
    {
        prefs.edit().putInt("notificationId", id).apply();
    }

    public void putPreference(String key, String value)
    {
        // Null or empty keys and values are ignored, so this method can never clear a text to an
        // empty string.
        if (key == null || value == null || key.contentEquals("") || value.contentEquals(""))
            return;
        prefs.edit().putString(key, value).apply();
    }
    public String getPreference(String key)
    {
        // A missing key yields an empty string, which a screen shows as a blank label.
        return prefs.getString(key, "");
    }
}
