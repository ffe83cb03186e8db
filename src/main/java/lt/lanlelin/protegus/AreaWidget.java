/*
 * Draws home-screen widgets that each show one area's state, using two levels of
 * SharedPreferences: a mapping file with keys "w<widgetId>" (the area id) and "w<widgetId>_t" (the
 * widget type), and one file per area, suffixed ".2", that holds the name, the alarm flag, the
 * icon number and the PGM binding flags. updateAreaWidgets finds the widgets mapped to a given
 * area and passes each one to requestWidgetUpdate. requestWidgetUpdate writes the new state into
 * the area file and sends ACTION_APPWIDGET_UPDATE to this provider. onUpdate then calls
 * updateWidget, which reads the file back, picks the icon and attaches a click intent to
 * AreaActionActivity. onDeleted removes the mapping and clears the area file only when no other
 * area widget still uses it.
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
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RemoteViews;

import lt.lanlelin.protegus.activities.AreaActionActivity;
import lt.lanlelin.protegus.support.NetworkUtils;

/**
 * Implementation of App Widget functionality.
 */
public class AreaWidget extends AppWidgetProvider {

    /**
     * Builds the whole RemoteViews from the stored preferences and pushes it to the manager; it is
     * called both by onUpdate and directly by the configuration activity once an area has been
     * chosen.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {
        logMessage("UPDATE: Widget " + appWidgetId);
        // An area id of 0 means the widget was never mapped (or its mapping was removed), so the
        // method returns without touching the widget.
        int areaId = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).getInt("w" + appWidgetId, 0);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.area_widget);
        if (areaId == 0) {
            return;
        }
        // The per-area file is named after the area id, not the widget id, so every widget showing
        // the same area reads the same state.
        SharedPreferences prefs = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + areaId + ".2", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        // "N/A" appears only when the area file has no name, for example after it was cleared.
        remoteViews.setTextViewText(R.id.area_widget_name_text, prefs.getString("area_name", "N/A"));
        boolean alarmed = prefs.getBoolean("area_alarmed", false);
        String iconNumber = prefs.getString("icon_number", "0");
        boolean isAreaBoundDefined = prefs.getBoolean("area_bound_to_pgm", false);
        boolean isEnabled = prefs.getBoolean("pgm_enabled", false);
        boolean oldIsAreaBoundDefined = prefs.getBoolean("old_area_bound_to_pgm", false);


        // icon "-1" when the bound PGM is disabled or the binding was removed since configuration
        if (isAreaBoundDefined && !isEnabled) {
            setWidgetIcon(remoteViews, alarmed, "-1", context);
        } else if (oldIsAreaBoundDefined && !isAreaBoundDefined) {
            setWidgetIcon(remoteViews, alarmed, "-1", context);
        } else {
            // Every other combination, including an area that was never bound, shows the stored
            // icon; for example, bound true and enabled true uses icon_number as saved.
            setWidgetIcon(remoteViews, alarmed, iconNumber, context);
        }

        // The extras carry the stored icon number rather than the "-1" that may be displayed,
        // together with all three binding flags and the widget type 2.
        Intent clickIntent = new Intent(context, AreaActionActivity.class);
        clickIntent.putExtra("icon_number", iconNumber);
        clickIntent.putExtra("widget_id", appWidgetId);
        clickIntent.putExtra("area_alarmed", alarmed);
        clickIntent.putExtra("item_id", areaId);
        clickIntent.putExtra("widget_type", 2);
        clickIntent.putExtra("area_bound_to_pgm", isAreaBoundDefined);
        clickIntent.putExtra("pgm_enabled", isEnabled);
        clickIntent.putExtra("old_area_bound_to_pgm", oldIsAreaBoundDefined);
        clickIntent.setAction("handleWidget");

        // With flags 0, a matching existing PendingIntent is reused with its old extras, so the
        // request code from NetworkUtils.nextId is what lets this intent carry the current extras
        // whenever that code differs from earlier ones.
        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, NetworkUtils.nextId(),
                clickIntent, 0);
        // The icon and the name text open the same activity.
        remoteViews.setOnClickPendingIntent(R.id.area_widget_icon, clickPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.area_widget_name_text, clickPendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the widget's mapping entries and clears its area file unless another area widget
        // still shows that area; widgets without an area id are skipped.
        logMessage("Widget deleted.");
        // remove all data associated with the deleted widgets
        for (int appWidget : appWidgetIds) {
            logMessage("Widget: " + appWidget);
            int areaId = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).getInt("w" + appWidget, 0);
            if (areaId != 0) {
                // delete widget prefs
                SharedPreferences.Editor editor = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).edit();
                // Both the area id key and the "_t" type key are dropped for the deleted widget.
                editor.remove("w" + appWidget);
                editor.remove("w" + appWidget + "_t");
                editor.apply();

                // The scan runs after the mapping is removed, but the deleted id can still be
                // listed by getAppWidgetIds, so it is excluded explicitly; for example, if widgets
                // 5 and 9 both map to area 3, deleting 5 finds 9 and keeps the area file.
                boolean shared = false;
                for (int other : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AreaWidget.class))) {
                    shared |= other != appWidget && context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).getInt("w" + other, 0) == areaId;
                }
                if (shared) {
                    continue;
                }

                // delete area prefs
                editor = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + areaId + ".2", Context.MODE_PRIVATE).edit();
                // Clearing removes every key, including area_id, so updateAreaWidgets no longer
                // matches this area.
                editor.clear();
                editor.apply();
            }
        }
    }

    /**
     * Lets ShortcutHelper draw the status into a throwaway ImageView and copies out its bitmap;
     * the cast requires that helper to leave a BitmapDrawable on the view, and any other drawable,
     * or none, throws here.
     */
    private static void setWidgetIcon(RemoteViews rv, boolean isAlarmed, String iconNumber, Context context) {
        ImageView icon = new ImageView(context);
        ShortcutHelper helper = new ShortcutHelper(context);
        helper.setStatusImage(iconNumber, isAlarmed, false, icon);
        Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();

        rv.setImageViewBitmap(R.id.area_widget_icon, bitmap);

    }

    public static void requestWidgetUpdate(Context context, Integer appWidgetID, boolean isAlarmed, int iconNumber, boolean isAreaBoundDefined, boolean isEnabled) {
        logMessage("Init update widget: " + appWidgetID);
        int areaID = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).getInt("w" + appWidgetID, 0);

        // Unmapped widgets are ignored and nothing is written.
        if (areaID == 0) {
            logMessage("Preference ID = 0");
            return;
        }

        logMessage("UPDATE_INIT: Area ID is " + areaID);


        // Only the state fields are overwritten; area_name and old_area_bound_to_pgm keep their
        // configuration-time values, which is what lets updateWidget spot a binding that has since
        // been removed.
        SharedPreferences.Editor editor = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + areaID + ".2", Context.MODE_PRIVATE).edit();
        editor.putBoolean("area_alarmed", isAlarmed);
        // Stored as a string because updateWidget reads icon_number with getString.
        editor.putString("icon_number", String.valueOf(iconNumber));

        editor.putBoolean("area_bound_to_pgm", isAreaBoundDefined);
        editor.putBoolean("pgm_enabled", isEnabled);


        editor.apply();

        // An explicit broadcast to this provider; AppWidgetProvider routes it to onUpdate with the
        // ids in EXTRA_APPWIDGET_IDS, so only this widget is redrawn, even though the area file it
        // just changed is shared.
        Intent intent = new Intent(context, AreaWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
        int[] ids = {appWidgetID};

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * area_id is unboxed when compared with the stored int, so it must not be null.
     */
    public static void updateAreaWidgets(Context context, Integer area_id, boolean isAlarmed, int iconNumber, boolean isAreaBoundDefined, boolean isEnabled) {
        AppWidgetManager mngr = AppWidgetManager.getInstance(context);
        int[] ids = mngr.getAppWidgetIds(new ComponentName(context.getPackageName(), AreaWidget.class.getName()));

        int t_area_id = 0;
        SharedPreferences widget_prefs = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
        for (int appWidgetId : ids) {
            int area = widget_prefs.getInt("w" + appWidgetId, 0);
            if (area == 0) {
                continue;
            }

            // area_id inside the area file is written by saveSelectedArea; a cleared file gives 0
            // and the widget is skipped.
            t_area_id = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + area + ".2", Context.MODE_PRIVATE).getInt("area_id", 0);

            if (t_area_id == 0) {
                logMessage("Nerastas area id");
                continue;
            }

            if (t_area_id != area_id) {
                continue;
            }

            // Each matching widget rewrites the same area file with the same values and gets its
            // own broadcast; for example, widgets 4 and 7 on area 12 give two writes and two
            // redraws.
            requestWidgetUpdate(context, appWidgetId, isAlarmed, iconNumber, isAreaBoundDefined, isEnabled);
        }
    }

    /**
     * Discards the message, so the log calls in this class have no effect.
     */
    private static void logMessage(String message) {
    }
}
