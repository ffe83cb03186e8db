/*
 * Configuration screen for a newly placed area widget. It asks IntentServiceGetAreaList for the
 * areas and waits up to 10 seconds for a local "lt.protegus.AREA_LIST" broadcast. It then builds
 * one selectable row for each area that is not already shown by an area widget. Choosing a row
 * saves the widget-to-area mapping and the area's state through saveSelectedArea and enables Add.
 * Add draws the widget with AreaWidget.updateWidget and returns RESULT_OK; until then the result
 * stays RESULT_CANCELED, so the host does not keep the widget. responseReceived, receiver,
 * timeoutTimer and serviceIntent are shared by onCreate, the receiver, the timer and the retry
 * handler to coordinate one pending request at a time.
 */
package lt.lanlelin.protegus;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import lt.lanlelin.protegus.activities.SplashActivity;
import lt.lanlelin.protegus.api.ProtegusClient;
import lt.lanlelin.protegus.services.IntentServiceGetAreaList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AreaWidgetConfigureActivity extends AppCompatActivity {
    /**
     * Holds only the radio buttons, one per row; they carry the area data tags that
     * areaClickListener reads back.
     */
    private ArrayList<View> areaViews = new ArrayList<View>();
    private Intent serviceIntent = null;
    /**
     * Set once a list broadcast arrives, so a timer that finishes afterwards does not show the
     * failure label.
     */
    private boolean responseReceived = false;
    /**
     * Null after the first matching broadcast has unregistered it; the retry handler creates and
     * registers a new one.
     */
    private AreaListReceiver receiver;
    private AppCompatActivity activity;
    private CountDownTimer timeoutTimer = null;
    IntentFilter filter = null;
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Cancelled first, so finishing early because the widget id is missing still reports a
        // cancel.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.area_widget_configure);
        activity = this;
        filter = new IntentFilter("lt.protegus.AREA_LIST");
        receiver = new AreaListReceiver();
        // Registered before the service is started, so that a quick reply is not missed; onDestroy
        // unregisters it if no reply ever came.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        Button button = (Button) findViewById(R.id.add_button);
        button.setOnClickListener(addClickListener);
        // Stays disabled until a row is picked, which guarantees the mapping exists before Add
        // runs updateWidget.
        button.setEnabled(false);

        button.setText(UserPreferences.getInstance().getPreference("mobileapp.buttons.addWidget"));
        TextView textView = (TextView) findViewById(R.id.loadingMessage);
        textView.setText(UserPreferences.getInstance().getPreference("mobileapp.statuses.loadingAreas"));
        textView = (TextView) findViewById(R.id.widgetConfigHeader);
        textView.setText(UserPreferences.getInstance().getPreference("mobileapp.titles.areaWidgetConfigurationHeader"));
        textView = (TextView) findViewById(R.id.failureLab);
        // The failure label also works as the retry button.
        textView.setOnClickListener(retryClickListener);
        textView.setText(UserPreferences.getInstance().getPreference("mobileapp.errors.areaListFailed"));

        button = (Button) findViewById(R.id.loginBtn);
        button.setOnClickListener(loginClickListener);
        button.setText(UserPreferences.getInstance().getPreference("mobileapp.buttons.logIn"));

        textView = (TextView) findViewById(R.id.mustLoginLab);
        textView.setText(UserPreferences.getInstance().getPreference("mobileapp.errors.notLoggedIn"));


        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // init result
        intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // From here on, even a cancel reports which widget it belongs to.
        setResult(RESULT_CANCELED, intent);

        // request list of areas
        if (ProtegusClient.getService() == null) {
            logMessage("Request service is NULL");
            return;
        }

        // A 10000 ms timeout; the 1000 ms ticks do nothing.
        timeoutTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // The failure state is shown only when a request was sent and no reply arrived;
                // stopping the service ends that request.
                if (!responseReceived && serviceIntent != null) {
                    getApplicationContext().stopService(serviceIntent);

                    TextView tv = (TextView) findViewById(R.id.failureLab);
                    tv.setVisibility(View.VISIBLE);

                    tv = (TextView) findViewById(R.id.loadingMessage);
                    tv.setVisibility(View.GONE);

                    LinearLayout llc = (LinearLayout) findViewById(R.id.loginContainer);
                    llc.setVisibility(View.GONE);
                }

                logMessage("ANTIFREEZE: praejo 10 sekundziu be atsakymo.");
            }
        }.start();

        logMessage("ANTIFREEZE: pradedamas laukimas");
        // The "get" action is what the list service is asked to perform.
        serviceIntent = new Intent(getApplicationContext(), IntentServiceGetAreaList.class);
        serviceIntent.setAction("get");
        getApplicationContext().startService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver is null here when onReceive has already unregistered it.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        if (timeoutTimer != null) {
            // Cancelling stops onFinish from running after the activity is gone.
            timeoutTimer.cancel();
        }
    }

    private class AreaListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (!action.contentEquals("lt.protegus.AREA_LIST")) {
                return;
            }

            // Unregistering on the first matching broadcast means only one reply is handled per
            // request; a retry registers again.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            receiver = null;
            responseReceived = true;
            if (timeoutTimer != null) {
                logMessage("ANTIFREEZE: Nutrauktas");
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            logMessage("Broadcast received.");

            // Any exception, such as a missing JSON key, is swallowed by the no-op log, leaving
            // only the rows built so far; the loading and failure labels are already hidden by
            // then.
            try {
                LinearLayout table = (LinearLayout) activity.findViewById(R.id.contentLayout);
                TextView tv = (TextView) findViewById(R.id.loadingMessage);
                tv.setVisibility(View.GONE);

                tv = (TextView) findViewById(R.id.failureLab);
                tv.setVisibility(View.GONE);

                LinearLayout llc = (LinearLayout) findViewById(R.id.loginContainer);
                // A not-logged-in reply shows only the login prompt and builds no list.
                if (intent.hasExtra("error_not_logged_in")) {
                    llc.setVisibility(View.VISIBLE);
                    return;
                } else {
                    llc.setVisibility(View.GONE);
                }

                String data = intent.getStringExtra("list");
                JSONArray areaList = new JSONArray(data);

                // Sizes are converted for the screen density; for example, at density 2.0 the 50
                // dp icon becomes 100 px.
                int dIconWidth = dpToPx(50);
                int dIconTopMargin = dpToPx(10);
                int dTextLeftMargin = dpToPx(10);
                int dIconMargins = dpToPx(5);
                int dDisabledAreaBorderWidth = dpToPx(1);
                int dDisabledAreaTextMargins = dpToPx(10);

                // check for widget existing
                AppWidgetManager mngr = AppWidgetManager.getInstance(getApplicationContext());
                int[] ids = mngr.getAppWidgetIds(new ComponentName(getApplicationContext().getPackageName(), AreaWidget.class.getName()));


                ArrayList<Integer> existingItems = new ArrayList();
                int itemId = 0;
                int widgetAreaId = 0;

                SharedPreferences widget_prefs = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
                // The loop variable shadows the appWidgetId field, which stays unchanged; only
                // widgets of type 2 with a nonzero area count as taken.
                for (int appWidgetId : ids) {
                    widgetAreaId = widget_prefs.getInt("w" + appWidgetId, 0);
                    int widgetType = widget_prefs.getInt("w" + appWidgetId + "_t", 0);
                    if (widgetType == 2 && widgetAreaId != 0) {
                        existingItems.add(widgetAreaId);
                    }
                }


                int dataAdded = 0;
                // handle
                for (int i = 0; i < areaList.length(); i++) {
                    JSONObject item = areaList.getJSONObject(i);

                    itemId = item.getInt("area_id");
                    // if item exists do not add it!
                    if (existingItems.contains(itemId)) {
                        continue;
                    }

                    // Area id 0 is skipped because 0 is what the preferences use to mean "no
                    // area".
                    if (itemId == 0) {
                        continue;
                    }

                    dataAdded++;
                    // The "status" value is used as the icon number for the status image.
                    int iconNumber = item.getInt("status");
                    String name = item.getString("name");
                    boolean isAlarmed = item.getBoolean("alarmed");
                    String systemName = item.getString("system_name");

                    // Both PGM flags are optional: a missing key or any value other than 1 gives
                    // false; for example, is_bound_to_pgm 1 gives true, and 0 or absent gives
                    // false.
                    boolean isAreaBoundDefined = false;
                    if (item.has("is_bound_to_pgm")) {
                        if (item.getInt("is_bound_to_pgm") == 1) {
                            isAreaBoundDefined = true;
                        }
                    }

                    boolean isEnabled = false;
                    if (item.has("pgm_enabled")) {
                        if (item.getInt("pgm_enabled") == 1) {
                            isEnabled = true;
                        }
                    }

                    // row layout
                    LinearLayout rowLayout = new LinearLayout(activity);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowLayoutParams.setMargins(0, dIconTopMargin, 0, 0);
                    rowLayout.setLayoutParams(rowLayoutParams);
                    // Every clickable view in the row gets the Area_Id tag, because
                    // areaClickListener reads it from the clicked view itself and not from its
                    // parent.
                    rowLayout.setTag(R.id.Area_Id, itemId);
                    rowLayout.setOnClickListener(areaClickListener);
                    GradientDrawable layoutBackground = new GradientDrawable();
                    layoutBackground.setColor(Color.WHITE); // Changes this drawable to use a single color instead of a gradient
                    layoutBackground.setStroke(dDisabledAreaBorderWidth, Color.BLACK);
                    // setBackgroundDrawable is used below API 16, where setBackground does not
                    // exist.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        rowLayout.setBackgroundDrawable(layoutBackground);
                    } else {
                        rowLayout.setBackground(layoutBackground);
                    }


                    // checkbox
                    RadioButton checkBox = new RadioButton(activity);
                    checkBox.setTag(R.id.Area_Id, itemId);
                    checkBox.setOnClickListener(areaClickListener);
                    rowLayout.addView(checkBox);
                    checkBox.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(dIconWidth, dIconWidth);
                    checkBox.setLayoutParams(checkboxParams);
                    areaViews.add(checkBox);

                    // icon
                    ImageView icon = new ImageView(activity);
                    ShortcutHelper helper = new ShortcutHelper(activity);
                    helper.setStatusImage(Integer.toString(iconNumber), isAlarmed, false, icon);
                    icon.setOnClickListener(areaClickListener);
                    icon.setTag(R.id.Area_Id, itemId);
                    ViewGroup.LayoutParams iconParams = new ViewGroup.LayoutParams(dIconWidth, dIconWidth);
                    icon.setPadding(0, dIconMargins, 0, dIconMargins);
                    icon.setLayoutParams(iconParams);
                    rowLayout.addView(icon);

                    // text layout
                    LinearLayout textLayout = new LinearLayout(activity);
                    textLayout.setOnClickListener(areaClickListener);
                    textLayout.setTag(R.id.Area_Id, itemId);
                    textLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    textLayoutParams.setMargins(dTextLeftMargin, 0, 0, 0);
                    textLayout.setLayoutParams(textLayoutParams);
                    // text items

                    // system name
                    TextView sysname = new TextView(activity);
                    sysname.setText(systemName);
                    sysname.setTag(R.id.Area_Id, itemId);
                    sysname.setOnClickListener(areaClickListener);
                    sysname.setTypeface(null, Typeface.NORMAL);
                    sysname.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    textLayout.addView(sysname);

                    // name
                    TextView zoneName = new TextView(activity);
                    zoneName.setText(name);
                    zoneName.setTag(R.id.Area_Id, itemId);
                    zoneName.setOnClickListener(areaClickListener);
                    zoneName.setTypeface(null, Typeface.BOLD);
                    zoneName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    textLayout.addView(zoneName);

                    rowLayout.addView(textLayout);

                    table.addView(rowLayout);
                    // The data tags must stay on the radio button, since areaClickListener reads
                    // them only from the entries in areaViews.
                    checkBox.setTag(R.id.Area_Id, itemId);
                    checkBox.setTag(R.id.Is_Alarmed, isAlarmed);
                    checkBox.setTag(R.id.Area_Name, name);
                    checkBox.setTag(R.id.Icon_Number, Integer.toString(iconNumber));
                    checkBox.setTag(R.id.Area_Bound_To_Pgm, isAreaBoundDefined);
                    checkBox.setTag(R.id.Pgm_Enabled, isEnabled);

                }

                // When no row was added, the loading label is reused to show the "no areas" text.
                if (dataAdded == 0) {
                    TextView tvn = (TextView) findViewById(R.id.loadingMessage);
                    tvn.setText(UserPreferences.getInstance().getPreference("mobileapp.statuses.noAreasFound"));
                    tvn.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                logMessage(e.getMessage());
            }
        }
    }

    private void logMessage(String message) {
    }

    OnClickListener addClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AreaWidgetConfigureActivity.this);
            // The mapping was already saved by areaClickListener, so updateWidget finds a nonzero
            // area id here.
            AreaWidget.updateWidget(AreaWidgetConfigureActivity.this, appWidgetManager, appWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // RESULT_OK with the same widget id tells the host to keep the widget.
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };


    OnClickListener areaClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // get id
                int areaTag = (int) v.getTag(R.id.Area_Id);

                // Checks the button whose id matches the click and unchecks the rest; for example,
                // with rows for areas 3 and 5, a click on the name of area 5 checks and saves 5
                // and unchecks 3.
                for (int i = 0; i < areaViews.size(); i++) {
                    View areaView = areaViews.get(i);
                    Checkable chk = (Checkable) areaView;
                    int curTag = (int) areaView.getTag(R.id.Area_Id);

                    if (areaTag == curTag) {
                        chk.setChecked(true);
                        // The preferences are written at selection time, before Add, so the
                        // mapping stays written even if the user backs out afterwards.
                        saveSelectedArea(curTag, (String) areaView.getTag(R.id.Area_Name),
                                (String) areaView.getTag(R.id.Icon_Number),
                                (boolean) areaView.getTag(R.id.Is_Alarmed),
                                (boolean) areaView.getTag(R.id.Area_Bound_To_Pgm),
                                (boolean) areaView.getTag(R.id.Pgm_Enabled));

                        Button add_button = (Button) findViewById(R.id.add_button);
                        if (!add_button.isEnabled()) {
                            add_button.setEnabled(true);
                        }
                    } else {
                        chk.setChecked(false);
                    }
                }
            } catch (Exception ex) {
                // A toast appears only when the exception carries a message.
                if (ex.getMessage() != null) {
                    Toast.makeText(getApplicationContext(), "Klaida: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // The cast truncates; for example, 5 dp at density 1.5 gives 7.5, which becomes 7 px.
        return (int) (dp * density);
    }

    /**
     * Writes the widget-to-area mapping with type 2 into the shared mapping file, then writes the
     * area's full state into that area's own file.
     */
    private void saveSelectedArea(int id, String name, String iconNumber, boolean isAreaAlarmed, boolean isAreaBoundDefined, boolean isEnabled) {
        SharedPreferences.Editor editor = this.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).edit();
        editor.putInt("w" + appWidgetId, id);
        editor.putInt("w" + appWidgetId + "_t", 2);
        editor.apply();

        editor = this.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + id + ".2", Context.MODE_PRIVATE).edit();
        // Stores the area id in its own file as well, because updateAreaWidgets compares against
        // this value.
        editor.putInt("area_id", id);
        editor.putString("area_name", name);
        editor.putString("icon_number", iconNumber);
        editor.putBoolean("area_alarmed", isAreaAlarmed);
        editor.putBoolean("area_bound_to_pgm", isAreaBoundDefined);
        // remember the binding state at configuration time
        editor.putBoolean("old_area_bound_to_pgm", isAreaBoundDefined);
        editor.putBoolean("pgm_enabled", isEnabled);
        editor.apply();
    }

    // retry button
    private OnClickListener retryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The screen returns to the loading state, the same as on first start.
            TextView tv = (TextView) findViewById(R.id.failureLab);
            tv.setVisibility(View.GONE);

            tv = (TextView) findViewById(R.id.loadingMessage);
            tv.setVisibility(View.VISIBLE);

            LinearLayout llc = (LinearLayout) findViewById(R.id.loginContainer);
            llc.setVisibility(View.GONE);

            // Rebuilds the receiver when a reply has already unregistered it.
            if (receiver == null) {
                receiver = new AreaListReceiver();
                LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
            }

            // The failure label is made visible by the timer's onFinish, while timeoutTimer is
            // still set, so this reruns the same 10-second countdown.
            timeoutTimer.start();

            logMessage("ANTIFREEZE: pradedamas pakartotinis laukimas");
            // repeat
            serviceIntent = new Intent(getApplicationContext(), IntentServiceGetAreaList.class);
            serviceIntent.setAction("get");
            getApplicationContext().startService(serviceIntent);
        }
    };

    private OnClickListener loginClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.setAction("open");
            // The start uses the application context, which needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
            // Closing here leaves the cancelled result that carries this widget id.
            finish();
        }
    };
}
