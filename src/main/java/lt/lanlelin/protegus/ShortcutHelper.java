/*
 * Manages the app's launcher shortcuts through Android's ShortcutManager. It builds dynamic
 * shortcuts from a query-string URL, rebuilds them when an item's state changes, removes them by
 * id, by user or by URL, and maps status codes to icons. Every shortcut id has the form
 * item|type|user: addShortcut composes it, removeShortcutsForItem matches its last field,
 * updateShortcutsForPgm splits it into three fields, and syncShortcuts hands all ids to a sync
 * service. Shortcuts open SwitchActionActivity for switch and pgm items or AreaActionActivity for
 * areas, with action "openShortcut" and a widget_type extra of 0, 1 or 2.
 */
package lt.lanlelin.protegus;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lt.lanlelin.protegus.activities.AreaActionActivity;
import lt.lanlelin.protegus.activities.SwitchActionActivity;
import lt.lanlelin.protegus.objects.simplejsonobjects.ShortcutResult;
import lt.lanlelin.protegus.services.IntentServiceGetAreaStatus;
import lt.lanlelin.protegus.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus.services.IntentServiceSyncShortcuts;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless apart from the context, so instances can be created wherever a Context is at hand;
 * every shortcut method fetches the ShortcutManager anew and quietly returns when it is
 * unavailable.
 */
public class ShortcutHelper {

    /**
     * Used to reach the ShortcutManager, the app's files directory and drawable resources, and to
     * build activity and service intents.
     */
    private Context context;

    public ShortcutHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns (true, id) when the shortcut exists afterwards and (false, "") otherwise. type,
     * item_id, u and item_name are required, and any missing or empty one fails; icon, on and
     * alarmed default to "0". Example: ?type=area&item_id=7&u=3&item_name=home gives id
     * "7|area|3". A type other than switch, pgm or area also fails, and nothing is added.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public ShortcutResult addShortcut(String url) {
        final Uri uri = Uri.parse(url);

        String type = uri.getQueryParameter("type");
        if (type == null || type.contentEquals("")) return new ShortcutResult(false, "");
        String id = uri.getQueryParameter("item_id");
        if (id == null || id.contentEquals("")) return new ShortcutResult(false, "");
        String u = uri.getQueryParameter("u");
        if (u == null || u.contentEquals("")) return new ShortcutResult(false, "");
        String name = uri.getQueryParameter("item_name");
        if (name == null || name.contentEquals("")) return new ShortcutResult(false, "");
        String icon = uri.getQueryParameter("icon");
        if (icon == null || icon.contentEquals("")) icon = "0";
        String isOn = uri.getQueryParameter("on");
        if (isOn == null || isOn.contentEquals("")) isOn = "0";
        String alarmed = uri.getQueryParameter("alarmed");
        if (alarmed == null || alarmed.contentEquals("")) alarmed = "0";

        // The order item|type|user matters: removeShortcutsForItem matches the user as a
        // "|"-prefixed suffix and updateShortcutsForPgm requires exactly three "|"-separated
        // fields, so a parameter value containing "|" changes how both read the id.
        String shortcutId = id + "|" + type + "|" + u;
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        // Shortcut might be temporal, so we check if such exists
        // Otherwise need to create a new shortcut

        if (shortcutManager == null) return new ShortcutResult(false, "");

        // An existing shortcut with the same id is returned unchanged, so its icon, label and
        // state are not refreshed here and no status request is started; updateShortcut is the
        // path for changing an existing shortcut.
        for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts()) {
            if (shortcut.getId().contentEquals(shortcutId)) {
                log("Shortcut already exists.");
                return new ShortcutResult(true, shortcutId);
            }
        }

        Intent intent = null;
        Icon shortcutIcon = null;

        // switch and pgm share SwitchActionActivity and differ only in widget_type, 0 or 1. pgm_id
        // falls back to "0" when absent or empty.
        if (type.contentEquals("switch") || type.contentEquals("pgm")) {
            String pgmId = "0";
            String pgmIdUrl = uri.getQueryParameter("pgm_id");
            if (pgmIdUrl != null && !pgmIdUrl.contentEquals("")) {
                pgmId = pgmIdUrl;
            }

            shortcutIcon = getPgmIcon(icon, isOn.equals("1"));
            intent = new Intent(context, SwitchActionActivity.class);
            intent.putExtra("icon_number", icon);
            intent.putExtra("shortcut_id", shortcutId);
            intent.putExtra("is_on", isOn.equals("1"));
            // pgm_id must be a decimal integer; otherwise Integer.valueOf throws
            // NumberFormatException out of addShortcut, after the id checks but before anything is
            // added.
            intent.putExtra("pgm_id", Integer.valueOf(pgmId));

            if (type.contentEquals("switch")) {
                intent.putExtra("widget_type", 0);
            } else if (type.contentEquals("pgm")) {
                intent.putExtra("widget_type", 1);
            }
        } else if (type.contentEquals("area")) {
            // Only the exact string "1" counts as alarmed. The icon parameter is passed as the
            // status code, and the circle form is always chosen.
            boolean isAlarmed = alarmed.contentEquals("1");
            shortcutIcon = getStatusIcon(icon, isAlarmed, true);
            intent = new Intent(context, AreaActionActivity.class);
            intent.putExtra("shortcut_id", shortcutId);
            intent.putExtra("icon_number", icon);
            // item_id doubles as the area id and must parse as an int, or NumberFormatException
            // propagates.
            intent.putExtra("area_id", Integer.parseInt(id));
            intent.putExtra("widget_type", 2);
        }

        if (shortcutIcon == null) {
            shortcutIcon = Icon.createWithResource(context, R.drawable.shortcut_default);
        }

        // Reached with a null intent only for an unrecognised type, so the manager is left
        // untouched.
        if (intent == null) return new ShortcutResult(false, "");

        // ShortcutInfo.Builder.build rejects an intent that has no action with
        // IllegalArgumentException, so the action must be set before building.
        intent.setAction("openShortcut");
        // capitalize upper-cases only the first character and leaves the rest as is, e.g. "garage
        // door" becomes "Garage door".
        final String shortcutName = StringUtils.capitalize(name);
        ShortcutInfo altShortcut = new ShortcutInfo.Builder(context, shortcutId)
                .setShortLabel(shortcutName)
                .setLongLabel(shortcutName)
                .setIcon(shortcutIcon)
                .setIntent(intent)
                .setDisabledMessage(UserPreferences.getInstance().getPreference("mobileapp.errors.shortcutNotAvailable"))
                .build();
        // addDynamicShortcuts throws IllegalArgumentException when the per-activity shortcut limit
        // would be exceeded, and that exception leaves addShortcut before the status service is
        // started.
        shortcutManager.addDynamicShortcuts(Collections.singletonList(altShortcut));

        // Update one time only (only whne creating a new shortcut)
        Intent getIntent = null;
        // The service class is picked by type with the same three names as above, and each gets
        // action "get" plus the raw item_id and the new shortcut id, so the fresh shortcut's state
        // is fetched once.
        if (type.contentEquals("switch")) {
            getIntent = new Intent(context, IntentServiceGetSwitchStatus.class);
        } else if (type.contentEquals("pgm")) {
            getIntent = new Intent(context, IntentServiceGetPgmStatus.class);
        } else if (type.contentEquals("area")) {
            getIntent = new Intent(context, IntentServiceGetAreaStatus.class);
        }

        if (getIntent != null) {
            getIntent.setAction("get");
            getIntent.putExtra("item_id", id);
            getIntent.putExtra("shortcut_id", shortcutId);
            context.startService(getIntent);
        }

        return new ShortcutResult(true, shortcutId);
    }

    /**
     * Removes every dynamic shortcut of one user, taking the user from the URL's last path
     * segment. Example: a path ending in "/3" removes "7|area|3" and "2|pgm|3" but keeps
     * "7|area|13", because the "|" is part of the matched suffix. With no path segment the suffix
     * becomes "|null". Pinned copies are not disabled here.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void removeShortcutsForItem(String url) {
        final Uri uri = Uri.parse(url);
        String userId = uri.getLastPathSegment();

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) return;

        List<ShortcutInfo> scs = shortcutManager.getDynamicShortcuts();
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo sc : scs) {
            if (sc.getId().endsWith("|" + userId)) {
                ids.add(sc.getId());
            }
        }
        shortcutManager.removeDynamicShortcuts(ids);
    }

    /**
     * Removes the dynamic shortcut whose id exactly equals the "shortcut" query parameter. Returns
     * false only when that parameter is missing or empty or there is no manager; it returns true
     * even when no shortcut matched, which is just logged.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public boolean removeShortcutFromUrl(String url) {
        final Uri uri = Uri.parse(url);
        String shortcut = uri.getQueryParameter("shortcut");
        if (shortcut == null || shortcut.equals("")) return false;

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) return false;

        List<ShortcutInfo> scs = shortcutManager.getDynamicShortcuts();

        String shortcutToRemove = null;
        // Ids are unique within the manager, so the first exact match is the only one.
        for (ShortcutInfo sc : scs) {
            if (sc.getId().equals(shortcut)) {
                shortcutToRemove = sc.getId();
                break;
            }
        }

        if (shortcutToRemove != null) {
            shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutToRemove));
        } else {
            log("Shortcut not found. Might have been deleted already.");
        }

        // Disable pinned shortcut if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (shortcutToRemove != null) {
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    shortcutManager.disableShortcuts(Collections.singletonList(shortcutToRemove));
                }
            }
        }
        return true;
    }

    /**
     * Removes straight by id without looking the shortcut up first, and unlike
     * removeShortcutFromUrl it does not disable a pinned copy.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void removeShortcutById(String shortcutId) {
        log("Remove shortcut by id");

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            log("Shortcut manager is null");
            return;
        }

        shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutId));
    }

    /**
     * Rebuilds a shortcut under the same id by removing it and adding a new one with the given
     * state. isOnAlarmed is the on flag for switch and pgm and the alarmed flag for area; itemId
     * becomes pgm_id or area_id. A null name keeps the current label.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void updateShortcut(String shortcutId, boolean isOnAlarmed, boolean isCircle, String name, String icon, String type, int itemId) {
        log("UPDATE SHORTCUT");

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            log("Shortcut manager is null");
            return;
        }

        // The label has to be read before the shortcut is removed below, since afterwards it can
        // no longer be found among the dynamic shortcuts. With no matching shortcut or no long
        // label the name ends up "".
        if (name == null) {
            name = "";
            for (ShortcutInfo sc : shortcutManager.getDynamicShortcuts()) {
                if (sc.getId().equals(shortcutId)) {
                    if (sc.getLongLabel() == null) {
                        break;
                    }
                    name = sc.getLongLabel().toString();
                    break;
                }
            }
        }

        if (name == null) {
            name = "";
        }

        // Delete and re-create shortcut with updated values
        shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutId));

        Intent intent = null;
        Icon shortcutIcon = null;

        if (type.contentEquals("switch") || type.contentEquals("pgm")) {

            shortcutIcon = getPgmIcon(icon, isOnAlarmed);
            intent = new Intent(context, SwitchActionActivity.class);
            intent.putExtra("icon_number", icon);
            intent.putExtra("shortcut_id", shortcutId);
            // Unlike addShortcut, the rebuilt intents carry the caller's state directly: is_on for
            // switches and pgms, and for areas an extra area_alarmed flag.
            intent.putExtra("is_on", isOnAlarmed);
            intent.putExtra("pgm_id", itemId);
            if (type.contentEquals("switch")) {
                intent.putExtra("widget_type", 0);
            } else if (type.contentEquals("pgm")) {
                intent.putExtra("widget_type", 1);
            }
        } else if (type.contentEquals("area")) {
            shortcutIcon = getStatusIcon(icon, isOnAlarmed, true);
            intent = new Intent(context, AreaActionActivity.class);
            intent.putExtra("shortcut_id", shortcutId);
            intent.putExtra("icon_number", icon);
            intent.putExtra("area_id", itemId);
            intent.putExtra("widget_type", 2);
            intent.putExtra("area_alarmed", isOnAlarmed);
        }

        if (shortcutIcon == null) {
            shortcutIcon = Icon.createWithResource(context, R.drawable.shortcut_default);
        }

        if (intent == null) return;

        intent.setAction("openShortcut");
        final String shortcutName = StringUtils.capitalize(name);
        // Built exactly as in addShortcut so activities receive the same extras whether the
        // shortcut was created or rebuilt.
        ShortcutInfo altShortcut = new ShortcutInfo.Builder(context, shortcutId)
                .setShortLabel(shortcutName)
                .setLongLabel(shortcutName)
                .setIcon(shortcutIcon)
                .setDisabledMessage(UserPreferences.getInstance().getPreference("mobileapp.errors.shortcutNotAvailable"))
                .setIntent(intent)
                .build();
        shortcutManager.addDynamicShortcuts(Collections.singletonList(altShortcut));
    }

    /**
     * Looks for a user-supplied PNG at <filesDir>/switch_icons/<id>/on/icon.png or
     * .../off/icon.png, e.g. id "12" with isOn true reads switch_icons/12/on/icon.png. A missing
     * directory, a missing file or a failed decode (decodeFile returns null) all fall back to the
     * bundled on or off drawable, so the result is never null.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Icon getPgmIcon(String id, boolean isOn) {
        File dir = new File(context.getFilesDir() + "/switch_icons/" + id);
        if (dir.exists() && dir.isDirectory()) {
            File file = new File((isOn) ? (dir.getPath() + "/on/icon.png") : (dir.getPath() + "/off/icon.png"));
            if (file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getPath());
                if (myBitmap != null) {
                    return Icon.createWithBitmap(myBitmap);
                }
            }
            if (isOn) {
                return Icon.createWithResource(context, R.drawable.icon_pgm_on);
            } else {
                return Icon.createWithResource(context, R.drawable.icon_pgm_off);
            }
        } else {
            if (isOn) {
                return Icon.createWithResource(context, R.drawable.icon_pgm_on);
            } else {
                return Icon.createWithResource(context, R.drawable.icon_pgm_off);
            }
        }
    }

    /**
     * Maps a status string to a bundled drawable: "1" and "5" each have one icon, "2", "3" and "4"
     * have a separate alarm variant chosen by isAlarmed, and any other value, including "-1" or
     * "", gives the unknown icon. isCircle picks the circle set. A null status throws
     * NullPointerException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Icon getStatusIcon(String status, boolean isAlarmed, boolean isCircle) {
        if (isCircle) {
            if (status.contentEquals("1")) {
                return Icon.createWithResource(context, R.drawable.icon_status_disarmed_circle);
            } else if (status.contentEquals("2")) {
                if (isAlarmed) {
                    return Icon.createWithResource(context, R.drawable.icon_status_armed_alarm_circle);
                } else {
                    return Icon.createWithResource(context, R.drawable.icon_status_armed_circle);
                }
            } else if (status.contentEquals("3")) {
                if (isAlarmed) {
                    return Icon.createWithResource(context, R.drawable.icon_status_stay_alarm_circle);
                } else {
                    return Icon.createWithResource(context, R.drawable.icon_status_stay_circle);
                }
            } else if (status.contentEquals("4")) {
                if (isAlarmed) {
                    return Icon.createWithResource(context, R.drawable.icon_status_sleep_alarm_circle);
                } else {
                    return Icon.createWithResource(context, R.drawable.icon_status_sleep_circle);
                }
            } else if (status.contentEquals("5")) {
                return Icon.createWithResource(context, R.drawable.icon_status_changing_circle);
            } else {
                return Icon.createWithResource(context, R.drawable.icon_status_unknown_circle);
            }
        } else {
            if (status.contentEquals("1")) {
                return Icon.createWithResource(context, R.drawable.icon_status_disarmed);
            } else if (status.contentEquals("2")) {
                if (isAlarmed) {
                    return Icon.createWithResource(context, R.drawable.icon_status_armed_alarm);
                } else {
                    return Icon.createWithResource(context, R.drawable.icon_status_armed);
                }
            } else if (status.contentEquals("3")) {
                if (isAlarmed) {
                    return Icon.createWithResource(context, R.drawable.icon_status_stay_alarm);
                } else {
                    return Icon.createWithResource(context, R.drawable.icon_status_stay);
                }
            } else if (status.contentEquals("4")) {
                if (isAlarmed) {
                    return Icon.createWithResource(context, R.drawable.icon_status_sleep_alarm);
                } else {
                    return Icon.createWithResource(context, R.drawable.icon_status_sleep);
                }
            } else if (status.contentEquals("5")) {
                return Icon.createWithResource(context, R.drawable.icon_status_changing);
            } else {
                return Icon.createWithResource(context, R.drawable.icon_status_unknown);
            }
        }
    }

    /**
     * Same mapping as getStatusIcon but applied straight to an ImageView, plus "-1", which shows
     * area_disabled in both sets. It changes a view, so it belongs on the UI thread.
     */
    public void setStatusImage(String status, boolean isAlarmed, boolean isCircle, ImageView icon) {
        if (isCircle) {
            if (status.contentEquals("-1")) {
                icon.setImageResource(R.drawable.area_disabled);
            } else if (status.contentEquals("1")) {
                icon.setImageResource(R.drawable.icon_status_disarmed_circle);
            } else if (status.contentEquals("2")) {
                if (isAlarmed) {
                    icon.setImageResource(R.drawable.icon_status_armed_alarm_circle);
                } else {
                    icon.setImageResource(R.drawable.icon_status_armed_circle);
                }
            } else if (status.contentEquals("3")) {
                if (isAlarmed) {
                    icon.setImageResource(R.drawable.icon_status_stay_alarm_circle);
                } else {
                    icon.setImageResource(R.drawable.icon_status_stay_circle);
                }
            } else if (status.contentEquals("4")) {
                if (isAlarmed) {
                    icon.setImageResource(R.drawable.icon_status_sleep_alarm_circle);
                } else {
                    icon.setImageResource(R.drawable.icon_status_sleep_circle);
                }
            } else if (status.contentEquals("5")) {
                icon.setImageResource(R.drawable.icon_status_changing_circle);
            } else {
                icon.setImageResource(R.drawable.icon_status_unknown_circle);
            }
        } else {
            if (status.contentEquals("-1")) {
                icon.setImageResource(R.drawable.area_disabled);
            } else if (status.contentEquals("1")) {
                icon.setImageResource(R.drawable.icon_status_disarmed);
            } else if (status.contentEquals("2")) {
                if (isAlarmed) {
                    icon.setImageResource(R.drawable.icon_status_armed_alarm);
                } else {
                    icon.setImageResource(R.drawable.icon_status_armed);
                }
            } else if (status.contentEquals("3")) {
                if (isAlarmed) {
                    icon.setImageResource(R.drawable.icon_status_stay_alarm);
                } else {
                    icon.setImageResource(R.drawable.icon_status_stay);
                }
            } else if (status.contentEquals("4")) {
                if (isAlarmed) {
                    icon.setImageResource(R.drawable.icon_status_sleep_alarm);
                } else {
                    icon.setImageResource(R.drawable.icon_status_sleep);
                }
            } else if (status.contentEquals("5")) {
                icon.setImageResource(R.drawable.icon_status_changing);
            } else {
                icon.setImageResource(R.drawable.icon_status_unknown);
            }
        }
    }

    /**
     * Rebuilds every dynamic shortcut whose intent int extra named pgmIdExtra equals pgmId,
     * letting the caller match on "pgm_id" or "area_id". A missing extra reads as 0, so pgmId 0
     * also matches shortcuts without it. Example: pgmId 5 with pgmIdExtra "pgm_id" rebuilds
     * "5|pgm|3" if its intent holds pgm_id 5, reusing its label.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void updateShortcutsForPgm(int pgmId, boolean isOnAlarmed, boolean isCircle, String icon, String pgmIdExtra, String type) {
        log("UPDATE SHORTCUT by PGM");

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            log("Shortcut manager is null");
            return;
        }
        Iterator<ShortcutInfo> iterator = shortcutManager.getDynamicShortcuts().iterator();
        while (iterator.hasNext()) {
            ShortcutInfo shortcut = iterator.next();
            String shortcutId = shortcut.getId();
            Intent intent = shortcut.getIntent();

            String[] arr = shortcutId.split("\\|");
            // Ids that do not split into exactly three fields cannot supply a type, so they are
            // skipped.
            if (arr.length != 3) continue;
            // An empty type is taken from the middle field of this shortcut's own id.
            String shortcutType = type.contentEquals("") ? arr[1] : type;

            if (intent != null) {
                if (intent.getIntExtra(pgmIdExtra, 0) == pgmId) {
                    // A null name makes updateShortcut reuse the existing label
                    updateShortcut(shortcutId, isOnAlarmed, isCircle, null, icon, shortcutType, pgmId);
                }
            }
        }
    }

    /**
     * Hands the ids of all dynamic shortcuts to IntentServiceSyncShortcuts under the "shortcuts"
     * extra. Below Android 7.1 it does nothing, since ShortcutManager exists only from that
     * version.
     */
    public void syncShortcuts() {
        log("SYNC shortcuts");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            log("Shortcut manager is null");
            return;
        }

        if (shortcutManager.getDynamicShortcuts().size() == 0) {
            // With no dynamic shortcuts the service still gets a one-element array holding the
            // fixed id "0|fake|0", so the extra is never empty.
            String[] empty = {"0|fake|0"};

            Intent intent = new Intent(context, IntentServiceSyncShortcuts.class);
            intent.putExtra("shortcuts", empty);

            IntentServiceSyncShortcuts.startSync(intent, context);
        } else {
            int i = 0;
            // The array keeps the order in which the manager lists its dynamic shortcuts.
            String[] ids = new String[shortcutManager.getDynamicShortcuts().size()];
            for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts()) {
                ids[i] = shortcut.getId();
                i++;
            }

            Intent intent = new Intent(context, IntentServiceSyncShortcuts.class);
            intent.putExtra("shortcuts", ids);

            IntentServiceSyncShortcuts.startSync(intent, context);
        }
    }

    private void log(String msg) {
    }
}
