/*
 * Immutable pair of a success flag and a shortcut id, set only through the constructor; unlike its
 * neighbours it carries no Gson annotations.
 */
package lt.lanlelin.protegus.objects.simplejsonobjects;

public class ShortcutResult {
    private final boolean success;
    private final String shortcutId;

    public ShortcutResult(boolean success, String shortcutId)
    {
        this.success = success;
        this.shortcutId = shortcutId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getShortcutId() {
        return shortcutId;
    }
}
