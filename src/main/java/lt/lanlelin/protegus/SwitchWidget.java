/*
 * Home-screen widget provider that shows an output or scenario switch as a name plus an on/off
 * icon, and opens SwitchActionActivity when tapped. The SWITCH_ITEM_KEY preferences map each
 * widget id to an item id ("w<id>") and a type ("w<id>_t"). A per-item preference file holds
 * switch_name, pgm_state, icon_number and pgm_id. updateWidgetsForPgm finds the widgets whose item
 * has a given pgm_id and calls setWidgetState. setWidgetState writes the new state, then
 * broadcasts an update that reaches onUpdate and updateWidget, which redraw from the stored
 * values.
 */
package lt.lanlelin.protegus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.File;

import lt.lanlelin.protegus.activities.SwitchActionActivity;
import lt.lanlelin.protegus.support.NetworkUtils;

/**
 * Implementation of App Widget functionality.
 */
public class SwitchWidget extends AppWidgetProvider {

    /**
     * Both constants hold the same string. Item files append "." plus the item id, and scenarios
     * add ".1" after that, so an item file never has the same name as the key file.
     */
    private static final String SWITCH_ITEM_KEY = "lt.lanlelin.protegus.SwitchWidget";
    private static final String SWITCH_WIDGET_PREFS = "lt.lanlelin.protegus.SwitchWidget";
    /**
     * Type codes stored under "w<id>_t". A missing type reads as OUTPUT_ITEM.
     */
    private static final int OUTPUT_ITEM = 0;
    private static final int SCENARIO_ITEM = 1;

    /**
     * Rebuilds one widget from stored preferences. When the item id is 0 or the type is unknown,
     * it returns before updateAppWidget, so the host keeps its previous view.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {

        log("UPDATE: Widget " + appWidgetId);
        int widgetType;
        int preferenceId;

        SharedPreferences itemKeysPref = context.getSharedPreferences(SWITCH_ITEM_KEY, Context.MODE_PRIVATE);

        // Item id 0 means the widget is not configured. For example, widget 17 reads the keys
        // "w17" and "w17_t".
        preferenceId = itemKeysPref.getInt("w" + appWidgetId, 0);
        widgetType = itemKeysPref.getInt("w" + appWidgetId + "_t", OUTPUT_ITEM);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.switch_widget);

        if (preferenceId == 0) {
            return;
        }

        SharedPreferences prefs = null;

        if (widgetType == OUTPUT_ITEM) {
            // Example: item 5 as an output uses the file "lt.lanlelin.protegus.SwitchWidget.5". As
            // a scenario it uses "lt.lanlelin.protegus.SwitchWidget.5.1".
            prefs = context.getSharedPreferences(SWITCH_WIDGET_PREFS + "." + preferenceId, Context.MODE_PRIVATE);
        } else if (widgetType == SCENARIO_ITEM) {
            prefs = context.getSharedPreferences(SWITCH_WIDGET_PREFS + "." + preferenceId + "." + widgetType, Context.MODE_PRIVATE);
        }

        if (prefs == null)
            return;

        views.setTextViewText(R.id.appwidget_text, prefs.getString("switch_name", "N/A"));

        // An empty or cleared item file shows "N/A", the off state and icon "0".
        boolean pgmState = prefs.getBoolean("pgm_state", false);
        String defIcon = prefs.getString("icon_number", "0");

        // Set the events inside the widget

        setWidgetIcon(views, pgmState, defIcon, context);

        Intent intent = new Intent(context, SwitchActionActivity.class);
        intent.putExtra("icon_number", defIcon);
        intent.putExtra("widget_id", appWidgetId);
        intent.putExtra("is_on", pgmState);
        intent.putExtra("item_id", preferenceId);
        intent.putExtra("widget_type", widgetType);
        intent.setAction("handleWidget");

        // PendingIntents that differ only in extras count as the same one. The request code from
        // NetworkUtils.nextId() is what can keep each widget's extras apart.
        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, NetworkUtils.nextId(), intent, 0);

        // Both the icon and the label open the same action.
        views.setOnClickPendingIntent(R.id.widget_icon, clickPendingIntent);
        views.setOnClickPendingIntent(R.id.appwidget_text, clickPendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Widgets are matched by the pgm_id stored in their item file, not by item id. Every matching
     * widget is updated, so several widgets can change from one call. The comparison unboxes
     * pgmId.
     */
    public static void updateWidgetsForPgm(Context context, Integer pgmId, boolean state, int iconNumber) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), SwitchWidget.class.getName()));
        SharedPreferences widgetsPrefs = context.getSharedPreferences(SWITCH_ITEM_KEY, Context.MODE_PRIVATE);

        for (int appWidgetId : ids) {
            // Prepare the saved values
            int preferenceId = widgetsPrefs.getInt("w" + appWidgetId, 0);
            int widgetType = widgetsPrefs.getInt("w" + appWidgetId + "_t", OUTPUT_ITEM); // Default is output switch

            if (preferenceId == 0)
                continue; // Nothing to do

            int switchId = 0;

            if (widgetType == OUTPUT_ITEM) {
                // Gets pgm_id preference from output switch
                switchId = context.getSharedPreferences(SWITCH_WIDGET_PREFS + "." + preferenceId, Context.MODE_PRIVATE).getInt("pgm_id", 0);
            } else if (widgetType == SCENARIO_ITEM) {
                // Gets pgm_id preference from scenario switch
                switchId = context.getSharedPreferences(SWITCH_WIDGET_PREFS + "." + preferenceId + "." + widgetType, Context.MODE_PRIVATE).getInt("pgm_id", 0);
            }

            // Items whose file has no pgm_id read as 0 and are skipped.
            if (switchId == 0) {
                log("Nerastas pgm id");
                continue;
            }

            if (switchId == pgmId)
                setWidgetState(context, appWidgetId, state, iconNumber);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        log("Widget deleted.");

        // Each deleted widget drops its id keys and clears the item file its type points to, so
        // stale state is not shown if the id is reused. The file stays while another switch
        // widget still shows the same item.
        for (int id : appWidgetIds) {
            log("Widget: " + id);
            // When the user deletes the widget, delete the preference associated with it.
            SharedPreferences itemKeysPref = context.getSharedPreferences(SWITCH_ITEM_KEY, Context.MODE_PRIVATE);

            int preferenceId = itemKeysPref.getInt("w" + id, 0);
            int widgetType = itemKeysPref.getInt("w" + id + "_t", OUTPUT_ITEM);

            if (preferenceId == 0)
                continue;

            SharedPreferences.Editor keysPrefs = context.getSharedPreferences(SWITCH_ITEM_KEY, Context.MODE_PRIVATE).edit();
            keysPrefs.remove("w" + id);
            keysPrefs.remove("w" + id + "_t");
            keysPrefs.apply();

            // Checks every placed widget other than the one being deleted for the same item id and
            // type. A single match keeps the item file.
            boolean shared = false;
            for (int other : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SwitchWidget.class))) {
                shared |= other != id && itemKeysPref.getInt("w" + other, 0) == preferenceId
                        && itemKeysPref.getInt("w" + other + "_t", OUTPUT_ITEM) == widgetType;
            }
            if (shared)
                continue;

            // clear() empties the whole item file: name, state, icon and pgm_id.
            if (widgetType == OUTPUT_ITEM) {
                SharedPreferences.Editor preferences = context.getSharedPreferences(SWITCH_WIDGET_PREFS + "." + preferenceId, Context.MODE_PRIVATE).edit();
                preferences.clear();
                preferences.apply();
            } else if (widgetType == SCENARIO_ITEM) {
                SharedPreferences.Editor preferences = context.getSharedPreferences(SWITCH_WIDGET_PREFS + "." + preferenceId + "." + widgetType, Context.MODE_PRIVATE).edit();
                preferences.clear();
                preferences.apply();
            }
        }
    }

    /**
     * Only logs; no state is kept across enable and disable.
     */
    @Override
    public void onDisabled(Context context) {
        log("Widget disabled");
    }

    @Override
    public void onEnabled(Context context) {
        log("Widget enabled");
    }

    /**
     * Also reached through the broadcast sent by setWidgetState.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Writes state and icon into the item file, which every widget showing that item shares. For
     * example, iconNumber 3 is stored as the string "3". Only this one widget is then told to
     * redraw. apply() updates the in-memory values at once, so the redraw already reads them.
     */
    public static void setWidgetState(Context context, Integer widgetId, boolean state, int iconNumber) {
        log("Init update widget: " + widgetId);

        int widgetType;
        int preferenceId;
        SharedPreferences itemKeysPref = context.getSharedPreferences(SWITCH_ITEM_KEY, Context.MODE_PRIVATE);
        preferenceId = itemKeysPref.getInt("w" + widgetId, 0);
        widgetType = itemKeysPref.getInt("w" + widgetId + "_t", OUTPUT_ITEM); // Default value is output switch

        if (preferenceId == 0) {
            log("Preference ID = 0");
            return;
        } else {
            log("UPDATE_INIT: Switch ID is " + preferenceId);
        }

        if (widgetType == OUTPUT_ITEM) {
            SharedPreferences.Editor preferences = context.getSharedPreferences(SWITCH_WIDGET_PREFS + "." + preferenceId, Context.MODE_PRIVATE).edit();
            preferences.putBoolean("pgm_state", state);
            preferences.putString("icon_number", String.valueOf(iconNumber));
            preferences.apply();
        } else if (widgetType == SCENARIO_ITEM) {
            SharedPreferences.Editor preferences = context.getSharedPreferences(SWITCH_WIDGET_PREFS + "." + preferenceId + "." + widgetType, Context.MODE_PRIVATE).edit();
            preferences.putBoolean("pgm_state", state);
            preferences.putString("icon_number", String.valueOf(iconNumber));
            preferences.apply();
        }

        // AppWidgetProvider routes ACTION_APPWIDGET_UPDATE carrying EXTRA_APPWIDGET_IDS to
        // onUpdate. That redraws just this widget from the values written above.
        Intent intent = new Intent(context, SwitchWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        context.sendBroadcast(intent);
    }

    /**
     * On API 23 and above it looks for a custom bitmap, e.g. filesDir/switch_icons/3/on/icon.png
     * when state is true. Icon and setImageViewIcon need that API level. Older systems, a missing
     * folder or file, or a decode that returns null fall back to the bundled on/off drawables.
     */
    private static void setWidgetIcon(RemoteViews views, boolean state, String iconNumber, Context context) {
        boolean setImage = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File index = new File(context.getFilesDir() + "/switch_icons/" + iconNumber);
            if (index.exists() && index.isDirectory()) {
                File iconFile = new File(index.getPath() + (state ? "/on" : "/off") + "/icon.png");
                if (iconFile.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(iconFile.getPath());
                    if (bmp != null) {
                        views.setImageViewIcon(R.id.widget_icon, Icon.createWithBitmap(bmp));
                        setImage = true;
                    }
                }
            }
        }
        if (!setImage) {
            if (state)
                views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_on);
            else
                views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_off);
        }
    }

    /**
     * Discards every message, so the log calls in this class have no effect.
     */
    private static void log(String message) {
    }


}
