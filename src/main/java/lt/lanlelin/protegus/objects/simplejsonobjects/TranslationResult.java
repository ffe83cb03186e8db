/*
 * Gson-mapped reply that can carry a single translation string, a translations string, or both,
 * each left null when its key is missing from the JSON.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class TranslationResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("translation")
    private String translation;

    @SerializedName("translations")
    private String translations;

    public String getTranslation() {
        return translation;
    }

    public String getTranslations()
    {
        return translations;
    }

    public boolean isSuccess() {
        return success;
    }
}
