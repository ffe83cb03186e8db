/*
 * Lets the user pick which switch or PGM output a newly placed home-screen switch widget controls.
 * onCreate starts IntentServiceGetSwitchList with action "get" and a 10-second timer.
 * SwitchListReceiver then either shows a login prompt or builds one clickable row per output that
 * no existing widget already uses. The timer, if it ends first, stops the service and shows a
 * tappable retry label that restarts both. Tapping a row checks its radio button and saves the
 * choice to shared preferences right away. The Add button, enabled only after that save, refreshes
 * the widget and returns RESULT_OK with the widget id.
 */
package lt.lanlelin.protegus;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import lt.lanlelin.protegus.activities.SplashActivity;
import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.services.IntentServiceGetSwitchList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SwitchWidgetConfigureActivity extends AppCompatActivity {

    /**
     * Alias of this activity, used by the receiver to build views and to unregister itself.
     */
    private AppCompatActivity activity;
    /**
     * Registered in onCreate before the service starts, so the reply cannot arrive unheard;
     * unregistered on the first reply and again in onDestroy.
     */
    private SwitchListReceiver switchListReceiver;
    /**
     * Holds only the radio button of each row, in list order; itemClickListener scans it to move
     * the check mark.
     */
    private ArrayList<View> switchViews = new ArrayList<View>();
    /**
     * Kept so the timeout can stop the same service it started; replaced on each retry.
     */
    private Intent serviceIntent = null;
    /**
     * Set by the receiver; the timer shows the failure label only while this is still false.
     */
    private boolean listReceived = false;

    /**
     * Nulled once the list arrives, so onDestroy and onFinish skip a finished timer.
     */
    private CountDownTimer timeoutTimer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Set first so that leaving by back or any early return leaves the result cancelled; the
        // widget host then drops the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.switch_widget_configure);

        activity = this;

        IntentFilter filter = new IntentFilter("lt.protegus.SWITCH_LIST");
        switchListReceiver = new SwitchListReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(switchListReceiver, filter);

        Button addButton = (Button)findViewById(R.id.add_button);
        addButton.setOnClickListener(addClickListener);
        // Stays disabled until a row is tapped, which guarantees the preferences for widgetId
        // exist before Add can run.
        addButton.setEnabled(false);
        addButton.setText(UserPreferences.getInstance().getPreference("mobileapp.buttons.addWidget"));

        ((TextView)findViewById(R.id.loadingMessage)).setText(UserPreferences.getInstance().getPreference("mobileapp.statuses.loadingSwitches"));
        ((TextView)findViewById(R.id.widgetConfigHeader)).setText(UserPreferences.getInstance().getPreference("mobileapp.titles.switchWidgetConfigurationHeader"));
        TextView failureLabel = (TextView)findViewById(R.id.failureLab);
        failureLabel.setOnClickListener(retryClickListener);
        failureLabel.setText(UserPreferences.getInstance().getPreference("mobileapp.errors.switchListFailed"));
        Button loginButton = (Button) findViewById(R.id.loginBtn);
        loginButton.setOnClickListener(loginClickListener);
        loginButton.setText(UserPreferences.getInstance().getPreference("mobileapp.buttons.logIn"));
        ((TextView)findViewById(R.id.mustLoginLab)).setText(UserPreferences.getInstance().getPreference("mobileapp.errors.notLoggedIn"));

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Missing extras leave widgetId at INVALID_APPWIDGET_ID, which leads to the finish
            // below.
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Returning here leaves the loading message on screen, no list requested and the result
        // cancelled.
        if (ProtegusClient.getService() == null) {
            log("Request service is NULL");
            return;
        }

        // Ideologija:
        // Po 10 sekundziu prasisuka timer. Jei IntentServiceGetSwitchList nespeja paimti duomenu per 10 sekundziu, servisas sustabdomas.
        // Sita padeda atrakinti ekrana su mygtuku bandyti pakartotinai.
        timeoutTimer = new CountDownTimer(10000, 1000)
        {
            // The 1000 ms tick interval is unused; only the 10000 ms finish matters.
            public void onTick(long millisUntilFinished){}
            public void onFinish()
            {
                // A reply that lands just before the timer fires cancels it, so this check guards
                // the rare case where both happen together.
                if (!listReceived)
                {
                    if (serviceIntent != null)
                    {
                        getApplicationContext().stopService(serviceIntent);

                        // Parodyti klaidos pranesima
                        ((TextView)findViewById(R.id.failureLab)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.loadingMessage)).setVisibility(View.GONE);
                        ((LinearLayout)findViewById(R.id.loginContainer)).setVisibility(View.GONE);
                    }
                }
                // Runs whether or not the failure label was shown.
                log("ANTIFREEZE: praejo 10 sekundziu be atsakymo.");
            }
        };

        // Paleisti timeoutTimer'i
        timeoutTimer.start();
        log("ANTIFREEZE: pradedamas laukimas");

        // Nurodo ka turi daryti services. Cia yra "get" grupe.
        serviceIntent = new Intent(this.getApplicationContext(), IntentServiceGetSwitchList.class);
        // The "get" action selects what the service does; its reply comes back as the local
        // "lt.protegus.SWITCH_LIST" broadcast.
        serviceIntent.setAction("get");
        getApplicationContext().startService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering is also done in onReceive; this covers leaving before any reply arrives.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(switchListReceiver);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    /**
     * Filled from the launch extras in onCreate and used as the "w<id>" key when saving and as the
     * result extra.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Records the choice in two places. The per-widget index maps "w<id>" to the output id and
     * "w<id>_t" to its type. A per-output file holds the details. For example, widget 7 with PGM
     * 12 writes w7=12 and w7_t=1 into the file "lt.lanlelin.protegus.SwitchWidget.12.1".
     */
    private void saveWidgetSwitch(int switchId, int pgmId, boolean pgmState, String switchName, String switchIcon, int widgetType)
    {
        // The index file maps a widget id to its output; the receiver reads it back to hide
        // outputs that already have widgets.
        SharedPreferences.Editor widgetPrefs = getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).edit();
        widgetPrefs.putInt("w" + widgetId, switchId);
        widgetPrefs.putInt("w" + widgetId + "_t", widgetType);
        // apply writes asynchronously but updates the in-memory values at once, so later reads in
        // this process see them.
        widgetPrefs.apply();

        SharedPreferences.Editor editor;
        // Type 0 (switch) uses a file without a type suffix; for example, switch 5 is stored in
        // "lt.lanlelin.protegus.SwitchWidget.5".
        if (widgetType == 0)
        {
            editor = getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + switchId, Context.MODE_PRIVATE).edit();
        }
        else
        {
            // Type 1 (PGM) adds ".1", so a switch and a PGM with the same number get separate
            // files.
            editor = getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + switchId + "." + widgetType, Context.MODE_PRIVATE).edit();
        }
        editor.putInt("switch_id", switchId);
        editor.putInt("pgm_id", pgmId);
        editor.putBoolean("pgm_state", pgmState);
        editor.putString("switch_name", switchName);
        editor.putString("icon_number", switchIcon);

        editor.apply();
    }

    View.OnClickListener addClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = SwitchWidgetConfigureActivity.this;

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Add is enabled only after a row was tapped and saved, so the preferences for
            // widgetId are already written here.
            SwitchWidget.updateWidget(context, appWidgetManager, widgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Replaces the RESULT_CANCELED set in onCreate, so the host keeps the widget.
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };
    /**
     * Shown only after a timeout. Resets the visible state to loading and repeats the same start
     * sequence as onCreate.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Pakartoti bando krovimo siuntima

            // Vel rodyti krovimo pranesima
            ((TextView)findViewById(R.id.failureLab)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.loadingMessage)).setVisibility(View.VISIBLE);
            ((LinearLayout)findViewById(R.id.loginContainer)).setVisibility(View.GONE);

            // Paleisti timer'i vel.
            timeoutTimer.start();
            log("ANTIFREEZE: pradedamas pakartotinis laukimas");

            // Nurodo ka turi daryti services. Cia yra "get" grupe.
            serviceIntent = new Intent(getApplicationContext(), IntentServiceGetSwitchList.class);
            serviceIntent.setAction("get");
            getApplicationContext().startService(serviceIntent);
        }
    };
    /**
     * Opens the app's splash screen so the user can log in. The configuration ends with the result
     * still cancelled, so the widget must be added again afterwards.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent openIntent = new Intent(getApplicationContext(), SplashActivity.class);
            openIntent.setAction("open");
            // Needed because the activity is started from the application context rather than an
            // activity.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(openIntent);
            finish();
        }
    };
    /**
     * Attached to every view in a row, each tagged with the same Output_ID and Output_Type, so a
     * tap anywhere in the row selects it. It finds the matching radio button in switchViews,
     * because only radio buttons carry the detail tags used for saving. For example, tapping the
     * icon of PGM 12 (id 12, type 1) checks the radio tagged 12/1, unchecks all others and saves
     * 12 as a PGM.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try
            {
                int viewSwitchId = (int)v.getTag(R.id.Output_ID);
                int viewSwitchType = (int)v.getTag(R.id.Output_Type);
                for(int i = 0; i < switchViews.size(); i++)
                {
                    View child = switchViews.get(i);
                    Checkable checkableChild = (Checkable)child;
                    int id = (int)child.getTag(R.id.Output_ID);
                    int type = (int)child.getTag(R.id.Output_Type);

                    // Both id and type must match, because a switch and a PGM can share the same
                    // number.
                    if (viewSwitchId == id && viewSwitchType == type)
                    {
                        checkableChild.setChecked(true);
                        // Saves on every tap, so the last tapped row wins; Add only confirms the
                        // choice.
                        saveWidgetSwitch(id, (int)child.getTag(R.id.Pgm_ID), (boolean)child.getTag(R.id.Pgm_State), (String)child.getTag(R.id.Switch_Name), (String)child.getTag(R.id.Icon_Number), (int)child.getTag(R.id.Output_Type));
                        Button addButton = (Button)findViewById(R.id.add_button);
                        if (!addButton.isEnabled()) {
                            addButton.setEnabled(true);
                        }
                    }
                    else
                    {
                        checkableChild.setChecked(false);
                    }
                }
            }
            catch (Exception ex)
            {
                // Exceptions without a message are dropped silently; the rest appear as a long
                // toast with a "Klaida: " prefix.
                if (ex.getMessage() != null)
                    Toast.makeText(getApplicationContext(), "Klaida: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Handles the reply from IntentServiceGetSwitchList. It expects either an
     * "error_not_logged_in" extra or a "list" extra holding a JSON array of outputs.
     */
    private class SwitchListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            // Repeats the filter's action check in case another action reaches this receiver.
            if (!action.contentEquals("lt.protegus.SWITCH_LIST")) return;

            // Sustabdyti broadcasto priemima, nes mums reikia tik vieno atsakymo.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(switchListReceiver);
            // Set before any parsing, so even a malformed reply stops the timeout from showing the
            // failure label.
            listReceived = true;

            // Nutraukiti fallback timer'i - broadcastas praejo, tvarka.
            if (timeoutTimer != null)
            {
                log("ANTIFREEZE: Nutrauktas");
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            log("Broadcast received.");
            try
            {
                TextView messageView;
                LinearLayout contentLayout = (LinearLayout)activity.findViewById(R.id.contentLayout);
                messageView = (TextView)findViewById(R.id.loadingMessage);
                messageView.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.failureLab)).setVisibility(View.GONE);
                LinearLayout loginContainer = (LinearLayout) findViewById(R.id.loginContainer);
                // A not-logged-in reply shows only the login prompt and skips parsing; no rows are
                // built.
                if (intent.hasExtra("error_not_logged_in")) {
                    loginContainer.setVisibility(View.VISIBLE);
                    return;
                } else {
                    loginContainer.setVisibility(View.GONE);
                }

                // Any JSON error here or in the loop below jumps to the catch, which only passes
                // it to log.
                JSONArray switchList = new JSONArray(intent.getStringExtra("list"));

                int iconSizePx = dpToPx(50);
                int rowVerticalMarginPx = dpToPx(10);
                int textLeftMarginPx = dpToPx(10);

                int iconVerticalPaddingPx = dpToPx(5);

                int strokeSizePx = dpToPx(1);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                final ComponentName comp = new ComponentName(getApplicationContext().getPackageName(),
                        SwitchWidget.class.getName());
                // The ids of all placed SwitchWidget instances, used to find outputs that are
                // already taken.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(comp);

                ArrayList<Integer> configuredSwitches = new ArrayList<Integer>();
                ArrayList<Integer> configuredPgms = new ArrayList<Integer>();
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
                for (Integer id : appWidgetIds)
                {
                    // 0 means no output saved for that widget, so such widgets exclude nothing; a
                    // missing type reads as 0 (switch).
                    int switchId = prefs.getInt("w" + id, 0);
                    int type = prefs.getInt("w" + id + "_t", 0);
                    if (type == 0 && switchId != 0)
                    {
                        configuredSwitches.add(switchId);
                    }
                    else if (type == 1 && switchId != 0)
                    {
                        configuredPgms.add(switchId);
                    }
                }

                // Counts only rows actually built; skipped or id-0 entries do not add to it.
                int addedCount = 0;
                for(int i = 0; i < switchList.length(); i++)
                {
                    JSONObject switchItem = switchList.getJSONObject(i);
                    // True only when "output_type" exists and equals "pgm"; a missing field or any
                    // other value is treated as a switch.
                    boolean isPgm = switchItem.has("output_type") && !switchItem.getString("output_type").contentEquals("switch") && switchItem.getString("output_type").contentEquals("pgm");
                    int switchId = 0;
                    if (!isPgm) {
                        switchId = switchItem.getInt("switch_id");
                        // Switches already bound to a widget are left out; PGMs are checked
                        // against their own list below.
                        if (configuredSwitches.contains(switchId))
                            continue;
                    }
                    int pgmId = 0;
                    if (isPgm) {
                        pgmId = switchItem.getInt("pgm_id");
                        if (configuredPgms.contains(pgmId))
                            continue;
                    }
                    int outputId = isPgm ? pgmId : switchId;
                    // An output whose id is 0 gets no row.
                    if (outputId != 0)
                    {
                        addedCount++;
                        int pgmState = switchItem.getInt("is_on");
                        // Only the number 1 counts as on; any other value shows the off icon and
                        // saves false.
                        boolean pgmStateBool = pgmState == 1;
                        String iconNumber = switchItem.getString("icon_number");

                        // This configures the linear layout that will contain all the views for this switch. "contentLayout" contains all the switch layouts.
                        LinearLayout switchItemView = new LinearLayout(activity);
                        switchItemView.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams switchItemViewParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        switchItemViewParams.setMargins(0, rowVerticalMarginPx, 0, 0);
                        switchItemView.setLayoutParams(switchItemViewParams);
                        switchItemView.setTag(R.id.Output_ID, outputId);
                        // Type 1 marks a PGM and 0 a switch, the same encoding saveWidgetSwitch
                        // writes as "w<id>_t".
                        switchItemView.setTag(R.id.Output_Type, isPgm ? 1 : 0);
                        switchItemView.setOnClickListener(itemClickListener);

                        // Create the border item
                        GradientDrawable border = new GradientDrawable();
                        border.setColor(Color.WHITE);
                        border.setStroke(strokeSizePx, Color.BLACK);
                        // setBackground exists only from API 16; older devices use the deprecated
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            switchItemView.setBackgroundDrawable(border);
                        } else {
                            switchItemView.setBackground(border);
                        }

                        // Create radio button item
                        RadioButton radioButton = new RadioButton(activity);
                        radioButton.setTag(R.id.Output_ID, outputId);
                        radioButton.setTag(R.id.Output_Type, isPgm ? 1 : 0);
                        radioButton.setOnClickListener(itemClickListener);

                        switchItemView.addView(radioButton);
                        radioButton.setGravity(Gravity.CENTER_VERTICAL);
                        radioButton.setLayoutParams(new LinearLayout.LayoutParams(iconSizePx, iconSizePx));
                        // Only the radio button is stored, so it is the sole view whose checked
                        // state itemClickListener changes.
                        switchViews.add(radioButton);

                        // Create the icon of the switch and place it in the linear layout for the switch.
                        ImageView switchIcon = new ImageView(activity);
                        boolean usingCustomIcons = false;
                        // ImageView.setImageIcon requires API 23, so older devices always use the
                        // built-in drawables.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            File iconsDir = new File(getApplicationContext().getFilesDir() + "/switch_icons/" + iconNumber);
                            if (iconsDir.exists() && iconsDir.isDirectory())
                            {
                                // Picks the on or off variant, e.g.
                                // files/switch_icons/3/on/icon.png for icon number 3 when the
                                // output is on.
                                File iconImage = new File(iconsDir.getPath() + (pgmStateBool ? "/on" : "/off") + "/icon.png");
                                if (iconImage.exists())
                                {
                                    Bitmap iconBmp = BitmapFactory.decodeFile(iconImage.getPath());
                                    if (iconBmp != null) {
                                        switchIcon.setImageIcon(Icon.createWithBitmap(iconBmp));

                                        usingCustomIcons = true;
                                    }
                                }
                            }
                        }
                        // Falls back to the built-in on/off drawables when any step fails: no
                        // folder, no file, or a file that does not decode.
                        if (!usingCustomIcons) {
                            if (pgmStateBool) {
                                switchIcon.setImageResource(R.drawable.icon_pgm_on);
                            } else {
                                switchIcon.setImageResource(R.drawable.icon_pgm_off);
                            }
                        }
                        switchIcon.setOnClickListener(itemClickListener);
                        switchIcon.setTag(R.id.Output_ID, outputId);
                        switchIcon.setTag(R.id.Output_Type, isPgm ? 1 : 0);
                        ViewGroup.LayoutParams iconLayoutParams = new ViewGroup.LayoutParams(iconSizePx, iconSizePx);
                        switchIcon.setPadding(0, iconVerticalPaddingPx, 0, iconVerticalPaddingPx);
                        switchIcon.setLayoutParams(iconLayoutParams);
                        switchItemView.addView(switchIcon);

                        // Create the linear layout that will contain 2 text views.
                        LinearLayout switchNameView = new LinearLayout(activity);
                        switchNameView.setOnClickListener(itemClickListener);
                        switchNameView.setTag(R.id.Output_ID, outputId);
                        switchNameView.setTag(R.id.Output_Type, isPgm ? 1 : 0);
                        switchNameView.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams switchNameViewParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        switchNameViewParams.setMargins(textLeftMarginPx, 0, 0, 0);
                        switchNameView.setLayoutParams(switchNameViewParams);

                        // Create the text view for the system name
                        TextView systemNameText = new TextView(activity);
                        systemNameText.setText(switchItem.getString("system_name"));
                        systemNameText.setTag(R.id.Output_ID, outputId);
                        systemNameText.setTag(R.id.Output_Type, isPgm ? 1 : 0);
                        systemNameText.setOnClickListener(itemClickListener);
                        systemNameText.setTypeface(null, Typeface.BOLD);
                        systemNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        switchNameView.addView(systemNameText);

                        // Create the text view for the item name
                        TextView itemNameText = new TextView(activity);
                        itemNameText.setText(switchItem.getString("item_name"));
                        itemNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        itemNameText.setTag(R.id.Output_ID, outputId);
                        itemNameText.setTag(R.id.Output_Type, isPgm ? 1 : 0);
                        itemNameText.setOnClickListener(itemClickListener);
                        switchNameView.addView(itemNameText);
                        switchItemView.addView(switchNameView);

                        contentLayout.addView(switchItemView);

                        // These detail tags go only on the radio button; itemClickListener reads
                        // them from there when saving.
                        radioButton.setTag(R.id.Pgm_ID, switchItem.getInt("pgm_id"));
                        radioButton.setTag(R.id.Pgm_State, pgmStateBool);
                        radioButton.setTag(R.id.Switch_Name, switchItem.getString("item_name"));
                        radioButton.setTag(R.id.Icon_Number, iconNumber);
                    }
                }

                // Shows the no-switches text in the loading label when every entry was skipped or
                // the list was empty.
                if (addedCount == 0) {
                    messageView.setText(UserPreferences.getInstance().getPreference("mobileapp.statuses.noSwitchesFound"));
                    messageView.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception ex)
            {
                if (ex.getMessage() != null)
                    log("ERROR: " + ex.getMessage());
            }
        }
    }

    /**
     * Converts density-independent pixels using the screen density and truncates; e.g. 50 dp at
     * density 2.0 gives 100 px, and 1 dp at 1.5 gives 1.
     */
    private int dpToPx(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // Logging is disabled
    private void log(String message)
    {

    }
}
