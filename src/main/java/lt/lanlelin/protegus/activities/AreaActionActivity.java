/*
 * Shows a dialog-like screen for one alarm area, launched from a home-screen shortcut or widget,
 * that lets the user change the area's status, bypass failing zones or send a react command. A
 * launching intent is passed to handleIntent, which starts a status-fetch service. Each service
 * reports back through a local broadcast whose "step" extra routes it in StatusReceiver:
 * GetPrimaryStatus lays out the action buttons, SendNewStatus either finishes or opens the
 * zone-bypass list, BypassZones resubmits the status change, and react finishes. Button taps go
 * through startStatusChange and submitStatusChange, which share pendingStatus, the PIN fields and
 * inputEnabled. Every exit path unregisters the receiver before finishing the activity.
 */
package lt.lanlelin.protegus.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lt.lanlelin.protegus.AppContext;
import lt.lanlelin.protegus.AreaWidget;
import lt.lanlelin.protegus.PinField;
import lt.lanlelin.protegus.PinInputListener;
import lt.lanlelin.protegus.R;
import lt.lanlelin.protegus.ShortcutHelper;
import lt.lanlelin.protegus.UserPreferences;
import lt.lanlelin.protegus.services.IntentServiceBypassZones;
import lt.lanlelin.protegus.services.IntentServiceGetAreaStatus;
import lt.lanlelin.protegus.services.IntentServiceReact;
import lt.lanlelin.protegus.services.IntentServiceSetAreaStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class AreaActionActivity extends Activity {

    /**
     * Kept as a self-reference so that anonymous listeners and the receiver can find views and
     * call finish without qualifying the outer class.
     */
    private Activity activity = null;
    private ProgressBar miniLoader;
    private View miniLoaderBack;
    /**
     * A view placed under the tapped status button to highlight it; startStatusChange sizes and
     * positions it from that button's margins.
     */
    private View buttonElevator;
    private ImageView disarmButton;
    private ImageView stayButton;
    private ImageView sleepButton;
    private ImageView armButton;
    private TextView centerCircleLabel;
    private ImageView areaIcon;
    private TextView reactMessageLabel;
    private ImageView reactConfirmButton;
    private ImageView reactDeclineButton;

    /**
     * Only one PIN field is used per session: the textual one when appPasswordRequired is true,
     * otherwise the numeric one.
     */
    private PinField numericPinField;
    private PinField textualPinField;
    /**
     * Status code of the button last tapped ("1" disarm, "2" arm, "3" stay, "4" sleep, as wired in
     * onCreate); it is sent by submitStatusChange and used to refresh the icon after success.
     */
    private String pendingStatus;
    /**
     * Identifier passed to and returned by the services; handleIntent builds a default when the
     * launching intent has none.
     */
    private String shortcutId;
    private int systemId;
    private int areaId;
    /**
     * Zero means the screen was opened from a shortcut rather than a widget, and decides whether
     * ShortcutHelper or AreaWidget receives the refreshed status.
     */
    private int widgetId;
    /**
     * Set from the status broadcast; selects the textual PIN field, and skips the 4-or-6 length
     * check, in submitStatusChange.
     */
    private boolean appPasswordRequired = false;
    /**
     * Read from the status broadcast with a default of true, so a missing extra still forces PIN
     * entry before submitting.
     */
    private boolean askForPin;
    /**
     * PIN kept from the last submission so that the bypass request can reuse it without asking
     * again.
     */
    private String areaPin;

    /**
     * The status the area had when the screen loaded, defaulting to "0" when the intent gives
     * none.
     */
    private String currentStatus;
    private boolean areaAlarmed = false;
    /**
     * Binding flag carried by the launching intent; compared with the freshly fetched
     * areaBoundToPgm to detect that the binding was removed in the meantime.
     */
    private boolean oldAreaBoundToPgm = false;
    private boolean areaBoundToPgm = false;
    private boolean pgmEnabled = false;

    /**
     * Holds only the per-zone checkboxes; the "all zones" checkbox is kept apart in
     * allZonesCheckBox so counts compare against real zones only.
     */
    private ArrayList<View> zoneCheckBoxes = new ArrayList<>();
    private CheckBox allZonesCheckBox;
    private ImageView reactButton;

    /**
     * Cleared when a submission starts and not set back anywhere in this class, so later taps on
     * status buttons and the area icon are ignored.
     */
    private boolean inputEnabled = true;

    /**
     * Null once unregistered; unregisterStatusReceiver relies on this to be safe to call from
     * several exit paths.
     */
    StatusReceiver statusReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_action);
        activity = this;

        // The receiver is registered before handleIntent starts any service, so the first reply
        // cannot arrive before there is a listener.
        IntentFilter filter = new IntentFilter("lt.protegus.BROADCAST");
        statusReceiver = new StatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);

        stayButton = (ImageView)activity.findViewById(R.id.areaStayBtn);
        sleepButton = (ImageView)activity.findViewById(R.id.areaSleepBtn);
        armButton = (ImageView)activity.findViewById(R.id.areaArmBtn);
        disarmButton = (ImageView)activity.findViewById(R.id.areaDisarmBtn);
        reactButton = (ImageView)activity.findViewById(R.id.reactBtn);
        areaIcon = (ImageView)activity.findViewById(R.id.areaIcon);

        Button btn = (Button)findViewById(R.id.bypassBtn);
        btn.setOnClickListener(bypassClickListener);

        centerCircleLabel = (TextView)activity.findViewById(R.id.centerCircle);
        reactMessageLabel = (TextView)activity.findViewById(R.id.reactMessageLab);
        reactConfirmButton = (ImageView)activity.findViewById(R.id.reactConfirmBtn);
        reactDeclineButton = (ImageView)activity.findViewById(R.id.reactDeclineBtn);
        numericPinField = (PinField)activity.findViewById(R.id.pinNumericEdt);
        textualPinField = (PinField)activity.findViewById(R.id.pinTextualEdt);
        // The react prompt text comes from user preferences rather than a string resource.
        reactMessageLabel.setText(UserPreferences.getInstance().getPreference("systems.notifications.reactMessage"));
        miniLoader = (ProgressBar)activity.findViewById(R.id.areaMiniLoader);
        miniLoaderBack = activity.findViewById(R.id.areaMiniLoaderBack);
        buttonElevator = activity.findViewById(R.id.areaButtonElevator);

        // Each status button passes its own status code and itself, so startStatusChange can both
        // record the code and place the highlight behind that button.
        disarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStatusChange("1", (ImageView) v);
            }
        });
        armButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStatusChange("2", (ImageView) v);
            }
        });
        stayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStatusChange("3", (ImageView) v);
            }
        });
        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStatusChange("4", (ImageView) v);
            }
        });
        reactButton.setOnClickListener(reactClickListener);
        // Dismissing the keyboard with Back while a PIN field has focus closes the whole screen
        // instead of returning to the buttons.
        numericPinField.setOnEditTextImeBackListener(new PinInputListener() {
            @Override
            public void onImeBack(PinField ctrl, String text) {
                unregisterStatusReceiver();
                activity.finish();
            }
        });
        // Pressing Done on the keyboard is the only way the typed PIN gets submitted; other editor
        // actions are left to the default handling.
        numericPinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitStatusChange();
                    return true;
                }
                return false;
            }
        });
        textualPinField.setOnEditTextImeBackListener(new PinInputListener() {
            @Override
            public void onImeBack(PinField ctrl, String text) {
                unregisterStatusReceiver();
                activity.finish();
            }
        });
        textualPinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitStatusChange();
                    return true;
                }
                return false;
            }
        });
        areaIcon.setOnClickListener(areaIconClickListener);
        // The launching intent is processed once here; later intents reach handleIntent through
        // onNewIntent.
        handleIntent(getIntent());
    }

    /**
     * Dispatches on the "step" extra that every service in this flow puts on its reply; unknown
     * steps, "None" and missing steps are ignored.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // The filter already limits the action, so this check only guards against a receiver
            // reused with another filter.
            if (!action.contentEquals("lt.protegus.BROADCAST")) {
                return;
            }

            String step = intent.getStringExtra("step");

            if (step == null ){
                return;
            }

            if (step.contentEquals("None")) {
                return;
            }

            if (step.contentEquals("GetPrimaryStatus")) {

                // Errors are checked in a fixed order: a ready message first, then a generic
                // connection error, then a request error appended to a localized prefix; any of
                // them shows a toast and closes after two seconds.
                if (intent.hasExtra("error")) {
                    showErrorAndClose(intent.getStringExtra("error"));
                    return;
                } else if (intent.hasExtra("connection_error")) {
                    showErrorAndClose(UserPreferences.getInstance().getPreference("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                } else if (intent.hasExtra("request_error")) {
                    showErrorAndClose(UserPreferences.getInstance().getPreference("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                    return;
                }

                // The reply overwrites the ids taken from the launching intent, so later requests
                // use the values the service confirmed.
                shortcutId = intent.getStringExtra("shortcut_id");
                String areaStatus = intent.getStringExtra("icon_number");
                systemId = intent.getIntExtra("system_id", 0);
                widgetId = intent.getIntExtra("widget_id", 0);
                areaId = intent.getIntExtra("area_id", 0);
                // Defaults lean toward the restrictive case: ask for a PIN and hide stay/sleep
                // unless the service says otherwise.
                askForPin = intent.getBooleanExtra("ask_for_pin", true);
                boolean onlyArmDisarmButtons = intent.getBooleanExtra("no_stay_sleep_buttons", true);
                areaAlarmed = intent.getBooleanExtra("area_alarmed", false);
                boolean reactVisible = intent.getBooleanExtra("can_react", false);
                appPasswordRequired = intent.getBooleanExtra("app_password", false);
                areaBoundToPgm = intent.getBooleanExtra("area_bound_to_pgm", false);
                pgmEnabled = intent.getBooleanExtra("pgm_enabled", false);

                // Density converts the dp offsets below to pixels; for example -110 dp at density
                // 2.0 gives -220 px.
                float scale = context.getResources().getDisplayMetrics().density;
                ViewGroup.MarginLayoutParams params;
                int dx = 0;
                int dy = 0;
                ImageView buttonToTrigger = null;
                boolean triggerButton = false;

                // A missing status becomes "0", which matches none of the branches below and so
                // falls into the last one that shows arm and disarm.
                if (areaStatus == null) {
                    areaStatus = "0";
                }

                updateAreaIcon(areaStatus, areaAlarmed);
                // The PGM checks run after the icon is updated so the refreshed status is what
                // gets pushed to the shortcut or widget before closing.
                currentStatus = areaStatus;

                // Lygtis pgm pagal saugojima
                if (areaBoundToPgm && !pgmEnabled) {
                    // A zero widget id marks a shortcut launch; either way the launcher item is
                    // refreshed before the error closes the screen.
                    if (widgetId == 0) {
                        ShortcutHelper helper = new ShortcutHelper(getSafeContext());
                        helper.updateShortcut(shortcutId, areaAlarmed, true, null, currentStatus, "area", areaId);
                    } else {
                        AreaWidget.requestWidgetUpdate(getSafeContext(), widgetId, areaAlarmed, Integer.parseInt(currentStatus), areaBoundToPgm, pgmEnabled);
                    }
                    showErrorAndClose(UserPreferences.getInstance().getPreference("mobileapp.errors.areaPgmDisabled"));
                    return;
                } else if (oldAreaBoundToPgm && !areaBoundToPgm) {
                    if (widgetId == 0) {
                        ShortcutHelper helper = new ShortcutHelper(getSafeContext());
                        helper.updateShortcut(shortcutId, areaAlarmed, true, null, currentStatus, "area", areaId);
                    } else {
                        AreaWidget.requestWidgetUpdate(getSafeContext(), widgetId, areaAlarmed, Integer.parseInt(currentStatus), areaBoundToPgm, pgmEnabled);
                    }
                    showErrorAndClose(UserPreferences.getInstance().getPreference("mobileapp.errors.areaPgmUnbound"));
                    return;
                }

                // INVISIBLE rather than GONE keeps the react button's space in the layout, so the
                // circular arrangement does not shift.
                if (reactVisible) {
                    reactButton.setVisibility(ImageView.VISIBLE);
                } else {
                    reactButton.setVisibility(ImageView.INVISIBLE);
                }

                // Status "1" lays out arm, sleep and stay around the circle and leaves disarm
                // hidden, since that is the code the disarm button itself sends.
                if (areaStatus.contentEquals(("1"))) {

                    // Armed button
                    params = (ViewGroup.MarginLayoutParams)armButton.getLayoutParams();
                    // Only left and bottom margins are set, so each button moves left by dx and
                    // down by -dy; with density 3.0 this gives -60 px and -330 px for the arm
                    // button.
                    dx = (int)(-20 * scale);
                    dy = (int)(-110 * scale);
                    params.setMargins(dx, 0, 0, dy);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.setMarginStart(dx);
                    }
                    armButton.setLayoutParams(params);

                    // Sleep button
                    params = (ViewGroup.MarginLayoutParams)sleepButton.getLayoutParams();
                    dx = (int)(70 * scale);
                    dy = (int)(-20 * scale);
                    params.setMargins(dx, 0, 0, dy);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.setMarginStart(dx);
                    }
                    sleepButton.setLayoutParams(params);

                    // Stay button
                    params = (ViewGroup.MarginLayoutParams)stayButton.getLayoutParams();
                    dx = (int)(-110 * scale);
                    dy = (int)(-20 * scale);
                    params.setMargins(dx, 0, 0, dy);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.setMarginStart(dx);
                    }
                    stayButton.setLayoutParams(params);

                    armButton.setVisibility(ImageButton.VISIBLE);

                    // When stay and sleep are not offered, arm is the only choice, so it is marked
                    // to be pressed automatically below.
                    if (!onlyArmDisarmButtons) {
                        stayButton.setVisibility(ImageButton.VISIBLE);
                        sleepButton.setVisibility(ImageButton.VISIBLE);
                    } else {
                        triggerButton = true;
                        buttonToTrigger = armButton;
                    }


                } else if (areaStatus.contentEquals("2")) {

                    // Status "2" offers only disarm, which is likewise pressed automatically when
                    // react is not offered.
                    triggerButton = true;
                    buttonToTrigger = disarmButton;
                    disarmButton.setVisibility(ImageButton.VISIBLE);

                } else if (areaStatus.contentEquals("3")) { // STAY

                    // Armed button
                    params = (ViewGroup.MarginLayoutParams)armButton.getLayoutParams();
                    dx = (int)(-50 * scale);
                    dy = (int)(-110 * scale);
                    params.setMargins(dx, 0, 0, dy);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.setMarginStart(dx);
                    }
                    armButton.setLayoutParams(params);

                    // Disarmed button
                    params = (ViewGroup.MarginLayoutParams)disarmButton.getLayoutParams();
                    dx = (int)(10 * scale);
                    dy = (int)(-110 * scale);
                    params.setMargins(dx, 0, 0, dy);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.setMarginStart(dx);
                    }
                    disarmButton.setLayoutParams(params);

                    // Stays "3" and sleeps "4" share the same two-button layout: arm on the left,
                    // disarm to its right.
                    armButton.setVisibility(ImageButton.VISIBLE);
                    disarmButton.setVisibility(ImageButton.VISIBLE);

                } else if (areaStatus.contentEquals("4")) { // SLEEP

                    // Armed button
                    params = (ViewGroup.MarginLayoutParams)armButton.getLayoutParams();
                    dx = (int)(-50 * scale);
                    dy = (int)(-110 * scale);
                    params.setMargins(dx, 0, 0, dy);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.setMarginStart(dx);
                    }
                    armButton.setLayoutParams(params);

                    // Disarmed button
                    params = (ViewGroup.MarginLayoutParams)disarmButton.getLayoutParams();
                    dx = (int)(10 * scale);
                    dy = (int)(-110 * scale);
                    params.setMargins(dx, 0, 0, dy);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.setMarginStart(dx);
                    }
                    disarmButton.setLayoutParams(params);

                    armButton.setVisibility(ImageButton.VISIBLE);
                    disarmButton.setVisibility(ImageButton.VISIBLE);

                } else { // Other statuses

                    // Armed button
                    params = (ViewGroup.MarginLayoutParams)armButton.getLayoutParams();
                    dx = (int)(-50 * scale);
                    dy = (int)(-110 * scale);
                    params.setMargins(dx, 0, 0, dy);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.setMarginStart(dx);
                    }
                    armButton.setLayoutParams(params);

                    // Disarmed button
                    params = (ViewGroup.MarginLayoutParams) disarmButton.getLayoutParams();
                    dx = (int)(10 * scale);
                    dy = (int)(-110 * scale);
                    params.setMargins(dx, 0, 0, dy);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.setMarginStart(dx);
                    }
                    disarmButton.setLayoutParams(params);

                    armButton.setVisibility(ImageButton.VISIBLE);
                    disarmButton.setVisibility(ImageButton.VISIBLE);

                    // Unknown statuses, including the "0" default, get arm and disarm and, when
                    // allowed, stay and sleep as well.
                    if (!onlyArmDisarmButtons) {
                        stayButton.setVisibility(ImageButton.VISIBLE);
                        sleepButton.setVisibility(ImageButton.VISIBLE);
                    }

                }

                // The loader is hidden only after a successful reply; the error and PGM branches
                // above return while it is still showing.
                miniLoader.setVisibility(ProgressBar.INVISIBLE);
                miniLoaderBack.setVisibility(View.INVISIBLE);

                // Auto-press is skipped while react is offered, so the user can choose react
                // instead of the single status action.
                if (triggerButton && !reactVisible) { // Grazinti statusai privalo atpazinti, ar butent arm/disarm mygtukai aktyvus. Jei taip, tai programiskai juo uzpressinam.
                    if (buttonToTrigger != null) {
                        buttonToTrigger.performClick();
                    }
                }

            } else if (step.contentEquals("SendNewStatus")) {

                // The loader is hidden before the error checks, so an error toast is not drawn
                // over a spinning loader.
                miniLoader.setVisibility(View.INVISIBLE);
                miniLoaderBack.setVisibility(View.INVISIBLE);

                if (intent.hasExtra("error")) {
                    showErrorAndClose(intent.getStringExtra("error"));
                    return;
                } else if (intent.hasExtra("connection_error")) {
                    showErrorAndClose(UserPreferences.getInstance().getPreference("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                } else if (intent.hasExtra("request_error")) {
                    showErrorAndClose(UserPreferences.getInstance().getPreference("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                    return;
                }


                // A reply listing failed zones means the status change did not go through; the
                // user must choose zones to bypass before it is resent.
                if (intent.hasExtra("area_failed_zones")) {

                    Map<String,String> bypassedZones = null;

                    try {
                        JSONObject rawFailedZones = new JSONObject(intent.getStringExtra("area_failed_zones"));
                        JSONArray rawKeys = rawFailedZones.names();

                        bypassedZones = new HashMap<String, String>();

                        // Key "0" is the "all zones" row; zone keys from the reply are added next
                        // and could replace it only if the reply also used "0".
                        bypassedZones.put("0", "All");

                        // A JSON object with no keys makes names() return null, so the loop throws
                        // and the catch below handles it.
                        for (int i = 0; i < rawKeys.length(); i++) {
                            bypassedZones.put(rawKeys.getString(i), rawFailedZones.getString(rawKeys.getString(i)));
                        }

                        showBypassZones(bypassedZones);

                    } catch (Exception ex) {
                        // Exceptions without a message are dropped silently, leaving the screen
                        // open without the bypass list.
                        if (ex.getMessage() != null) {
                            showErrorAndClose(ex.getMessage());
                        }
                    }

                } else {
                    // On success the new status is shown at once, pushed to the shortcut or
                    // widget, and the screen closes one second later so the user sees the change.
                    updateAreaIcon(pendingStatus, areaAlarmed);

                    if (widgetId == 0) {
                        ShortcutHelper helper = new ShortcutHelper(getSafeContext());
                        helper.updateShortcut(shortcutId, areaAlarmed, true, null, pendingStatus, "area", areaId);
                    } else {
                        AreaWidget.requestWidgetUpdate(getSafeContext(), widgetId, areaAlarmed, Integer.parseInt(pendingStatus), areaBoundToPgm, pgmEnabled);
                    }

                    // Delay 1000 ms
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            unregisterStatusReceiver();
                            activity.finish();
                        }
                    }, 1000);
                }



            } else if (step.contentEquals("BypassZones")) {

                ((ProgressBar) activity.findViewById(R.id.bypassMiniLoader)).setVisibility(ProgressBar.INVISIBLE);
                // The bypass loader is cleared before the error checks for the same reason as the
                // main loader in the other steps.
                activity.findViewById(R.id.bypassLoaderBack).setVisibility(View.INVISIBLE);

                if (intent.hasExtra("error")) {
                    showErrorAndClose(intent.getStringExtra("error"));
                    return;
                } else if (intent.hasExtra("connection_error")) {
                    showErrorAndClose(UserPreferences.getInstance().getPreference("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                } else if (intent.hasExtra("request_error")) {
                    showErrorAndClose(UserPreferences.getInstance().getPreference("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                    return;
                }

                // Hiding the zone list returns the user to the main screen while the status change
                // is sent again.
                activity.findViewById(R.id.zoneContainer).setVisibility(LinearLayout.INVISIBLE);

                // The bypass only clears the failing zones; the status change is then resent with
                // the same pendingStatus and the PIN still held by the PIN field.
                submitStatusChange();

            } else if (step.contentEquals("react")) {

                // React replies carry no payload; success simply closes the screen after one
                // second.
                miniLoader.setVisibility(View.INVISIBLE);
                miniLoaderBack.setVisibility(View.INVISIBLE);

                if (intent.hasExtra("error")) {
                    showErrorAndClose(intent.getStringExtra("error"));
                    return;
                } else if (intent.hasExtra("connection_error")) {
                    showErrorAndClose(UserPreferences.getInstance().getPreference("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                } else if (intent.hasExtra("request_error")) {
                    showErrorAndClose(UserPreferences.getInstance().getPreference("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                    return;
                }

                // Delay 1000 ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        unregisterStatusReceiver();
                        activity.finish();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Back unregisters the receiver but is still passed on, so the default handling finishes the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            unregisterStatusReceiver();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Only the two known launch actions are reprocessed; other intents delivered to the
        // running activity are ignored.
        if (intent != null && intent.getAction() != null && intent.getAction().contentEquals("openShortcut")) {
            handleIntent(intent);
        } else if (intent != null && intent.getAction() != null && intent.getAction().contentEquals("handleWidget")) {
            handleIntent(intent);
        }
    }

    /**
     * The screen never survives leaving the foreground: pausing always unregisters and finishes,
     * so replies arriving later are not delivered here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterStatusReceiver();
        activity.finish();
    }

    /**
     * The toast uses a long duration and closing waits two seconds, so the message is visible
     * before the activity goes away.
     */
    private void showErrorAndClose(String errorMsg) {
        Toast.makeText(getSafeContext(), errorMsg, Toast.LENGTH_LONG).show();

        // Delay 2000 ms
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                unregisterStatusReceiver();
                activity.finish();
            }
        }, 2000);
    }

    /**
     * Falls back from the application context to the activity and then to the AppContext
     * singleton, returning whichever is first non-null.
     */
    private Context getSafeContext() {

        Context ctx = getApplicationContext();

        if (ctx == null) {
            ctx = activity;
        }

        if (ctx == null) {
            ctx = AppContext.getInstance();
        }

        return ctx;
    }

    /**
     * Idempotent: the null check and reset let every exit path call it without a double
     * unregister.
     */
    private void unregisterStatusReceiver() {
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(getSafeContext()).unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    /**
     * Reads the PIN when required, validates it, then starts the set-status service, whose reply
     * arrives as step "SendNewStatus".
     */
    private void submitStatusChange() {


        // Cleared before any check, so even a rejected PIN blocks further button taps for this
        // screen.
        inputEnabled = false;

        String pinCode = "";

        // With askForPin false the PIN sent is the empty string and areaPin is left as it was.
        if (askForPin) {

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                if (appPasswordRequired) {
                    imm.hideSoftInputFromWindow(textualPinField.getWindowToken(), 0);
                } else {
                    imm.hideSoftInputFromWindow(numericPinField.getWindowToken(), 0);
                }
            }

            // An app password is taken as typed, with no length rule; only the numeric PIN is
            // checked below.
            if (appPasswordRequired) {

                pinCode = textualPinField.getText().toString();
                textualPinField.setVisibility(TextView.INVISIBLE);

            } else {

                pinCode = numericPinField.getText().toString();

                // pin kodas turi buti tiek 4 tiek 6 simboliu ilgio
                if (pinCode.length() != 4 && pinCode.length() != 6) {
                    // The numeric field stays visible after this toast so the user can correct the
                    // PIN and press Done again.
                    Toast.makeText(getSafeContext(), UserPreferences.getInstance().getPreference("mobileapp.errors.pinTooShort"), Toast.LENGTH_LONG).show();
                    return;
                }

                numericPinField.setVisibility(PinField.INVISIBLE);
            }

            // Stored for bypassClickListener, which sends the same PIN with the zone list.
            areaPin = pinCode;
        }

        miniLoader.setVisibility(ProgressBar.VISIBLE);
        miniLoaderBack.setVisibility(View.VISIBLE);

        // The reply's step is carried in the request, so the service echoes "SendNewStatus" back
        // to StatusReceiver.
        Intent intent = new Intent(getSafeContext(), IntentServiceSetAreaStatus.class);

        intent.setAction("set");
        intent.putExtra("item_id", areaId);
        intent.putExtra("shortcut_id", shortcutId);
        intent.putExtra("icon_number", pendingStatus);
        intent.putExtra("area_pin", pinCode);
        intent.putExtra("step", "SendNewStatus");
        getSafeContext().startService(intent);
    }

    /**
     * Reads the launching intent, rejects an area whose PGM binding was removed, shows the icon
     * carried by the intent, and asks the status service for fresh data.
     */
    private void handleIntent(Intent intent) {

        String areaStatus = intent.getStringExtra("icon_number");
        String intentShortcutId =  intent.getStringExtra("shortcut_id");
        // Boxed Integer is compared with == 0, which works here because the comparison unboxes
        // against an int literal.
        Integer intentWidgetId = intent.getIntExtra("widget_id", 0);
        int itemId = intent.getIntExtra("item_id", 0);
        int widgetType = intent.getIntExtra("widget_type", 0);
        boolean intentAreaAlarmed = intent.getBooleanExtra("area_alarmed", false);
        areaBoundToPgm = intent.getBooleanExtra("area_bound_to_pgm", false);
        oldAreaBoundToPgm = intent.getBooleanExtra("old_area_bound_to_pgm", false);
        Intent intentSrv = null;

        // Defaulting to "0" keeps the contentEquals calls below and in updateAreaIcon from
        // receiving null.
        if (areaStatus == null) {
            areaStatus = "0";
        }

        currentStatus = areaStatus;

        // Lygtis pgm pagal saugojima
        if (oldAreaBoundToPgm && !areaBoundToPgm) {
            // Same shortcut-or-widget refresh as in the receiver, but using values from the
            // launching intent since no status has been fetched yet.
            if (intentWidgetId == 0) {
                ShortcutHelper helper = new ShortcutHelper(getSafeContext());
                helper.updateShortcut(intentShortcutId, intentAreaAlarmed, true, null, currentStatus, "area", intent.getIntExtra("area_id", 0));
            } else {
                AreaWidget.requestWidgetUpdate(getSafeContext(), intentWidgetId, intentAreaAlarmed, Integer.parseInt(currentStatus), areaBoundToPgm, pgmEnabled);
            }
            showErrorAndClose(UserPreferences.getInstance().getPreference("mobileapp.errors.areaPgmUnbound"));
            return;
        }

        // The icon from the intent is shown immediately so the screen is not blank while the
        // status request runs.
        updateAreaIcon(areaStatus, intentAreaAlarmed);

        // Only widget type 2 starts a request; any other type returns here with no service started
        // and no reply expected.
        if (widgetType == 2) {
            intentSrv = new Intent(getSafeContext(), IntentServiceGetAreaStatus.class);
            if (intentShortcutId == null)  {
                // A shortcut id is built from the item id when none was passed; item 17 gives
                // "17|area|0".
                intentShortcutId = itemId + "|area|0";
            }
        }

        if (intentSrv == null) {
            logMessage("Neatpazintas widget type, todel nebuvo sukurtas naujas Intent. " + widgetType);
            return;
        }

        intentSrv.setAction("get");
        intentSrv.putExtra("shortcut_id", intentShortcutId);
        intentSrv.putExtra("widget_id", intentWidgetId);
        intentSrv.putExtra("step", "GetPrimaryStatus");

        getSafeContext().startService(intentSrv);
    }

    /**
     * On API 23 and later the icon comes from ShortcutHelper so it matches the launcher shortcut;
     * older versions map status codes to drawables, and statuses other than "1" to "5" leave the
     * current image.
     */
    private void updateAreaIcon(String areaStatus, boolean isAlarmed) {

        ImageView icon = (ImageView)findViewById(R.id.areaIcon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ShortcutHelper helper = new ShortcutHelper(getSafeContext());
            Icon icn = helper.getStatusIcon(areaStatus, isAlarmed, false);
            icon.setImageIcon(icn);
        } else if (areaStatus.contentEquals("1")) {
            icon.setImageResource(R.drawable.icon_status_disarmed);
        } else if (areaStatus.contentEquals("2")) {
            if (isAlarmed) {
                icon.setImageResource(R.drawable.icon_status_armed_alarm);
            } else {
                icon.setImageResource(R.drawable.icon_status_armed);
            }
        } else if (areaStatus.contentEquals("3")) { // STAY
            if (isAlarmed) {
                icon.setImageResource(R.drawable.icon_status_stay_alarm);
            } else {
                icon.setImageResource(R.drawable.icon_status_stay);
            }
        } else if (areaStatus.contentEquals("4")) { // SLEEP
            if (isAlarmed) {
                icon.setImageResource(R.drawable.icon_status_sleep_alarm);
            } else {
                icon.setImageResource(R.drawable.icon_status_sleep);
            }
        } else if (areaStatus.contentEquals("5")) {
            icon.setImageResource(R.drawable.icon_status_changing);
        }
    }

    /**
     * Highlights the tapped button, records its code, then either opens the PIN field with the
     * keyboard or submits directly when no PIN is needed.
     */
    private void startStatusChange(String iconNumber, final ImageView sender) {

        if (!inputEnabled) {
            return;
        }

        // The highlight relies on elevation, which exists only from Lollipop, so older devices
        // skip it and go straight to PIN handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            float scale = activity.getResources().getDisplayMetrics().density;
            ViewGroup.MarginLayoutParams eparams = (ViewGroup.MarginLayoutParams)buttonElevator.getLayoutParams();
            ViewGroup.MarginLayoutParams sparams = (ViewGroup.MarginLayoutParams)sender.getLayoutParams();
            // Side of the square highlight: 55 dp, or 62 dp for disarm; at density 2.0 that is 110
            // px or 124 px.
            int w = (int)(55 * scale);

            // Disarm button gets a larger elevator
            if (iconNumber.contentEquals("1")) {
                w = (int)(62 * scale);
            }

            eparams.height = w;
            eparams.width = w;

            // Each non-zero margin of the button is pulled back by 8 dp so the larger highlight
            // stays centred; an arm button at left -100 px and bottom -220 px at density 2.0 gets
            // a highlight at -116 px and -236 px.
            int dLeft = (sparams.leftMargin != 0) ? (int)(-8 * scale) : 0;
            int dRight = (sparams.rightMargin != 0) ? (int)(-8 * scale) : 0;
            int dBottom = (sparams.bottomMargin != 0) ? (int)(-8 * scale) : 0;

            // Top and right margins are copied as they are, since the layout code in the receiver
            // only sets left and bottom.
            eparams.setMargins(sparams.leftMargin + dLeft, sparams.topMargin,
                    sparams.rightMargin + dRight, sparams.bottomMargin + dBottom);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                eparams.setMarginEnd(sparams.getMarginEnd() + dRight);
                eparams.setMarginStart(sparams.getMarginStart() + dLeft);
            }

            buttonElevator.setLayoutParams(eparams);
            sender.setElevation((int)(6 * scale));
            buttonElevator.setElevation((int)(5 * scale));

            buttonElevator.setVisibility(ImageButton.VISIBLE);
        }


        // Set before any submission path so both submitStatusChange and a later bypass resubmit
        // send this code.
        pendingStatus = iconNumber;

        if (askForPin) {

            if (appPasswordRequired) {
                textualPinField.setVisibility(PinField.VISIBLE);
                textualPinField.requestFocus();
            } else {
                numericPinField.setVisibility(PinField.VISIBLE);
                numericPinField.requestFocus();
            }

            // Showing the keyboard is required because the PIN is submitted only from the
            // keyboard's Done action.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                if (appPasswordRequired) {
                    imm.showSoftInput(textualPinField, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.showSoftInput(numericPinField, InputMethodManager.SHOW_IMPLICIT);
                }
            } else {
                // Without an input method the PIN could not be entered, so the screen closes
                // instead of waiting.
                unregisterStatusReceiver();
                activity.finish(); // Cia turetu atsiti jeigu nepavyko issaukti klaviaturos
            }
        } else {
            // No PIN needed: the change is sent immediately with an empty PIN.
            submitStatusChange();
        }
    }

    /**
     * Tapping the area icon acts as a shortcut only when exactly one of arm or disarm is visible
     * and neither stay nor sleep is; otherwise it does nothing.
     */
    View.OnClickListener areaIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!inputEnabled) {
                return;
            }

            // Arm visible alone picks arm; disarm visible alone picks disarm; both visible, or any
            // stay or sleep visible, cancels the trigger.
            ImageView btn = null;
            boolean triggerButton = true;

            if (armButton.getVisibility() == ImageButton.VISIBLE) {
                btn = armButton;
            }

            if (disarmButton.getVisibility() == ImageButton.VISIBLE) {
                if (btn != null) {
                    triggerButton = false;
                }
                btn = disarmButton;
            }

            if (stayButton.getVisibility() == ImageButton.VISIBLE) {
                triggerButton = false;
            }

            if (sleepButton.getVisibility() == ImageButton.VISIBLE) {
                triggerButton = false;
            }

            // btn stays null when neither arm nor disarm is visible, for example while the react
            // prompt has hidden them.
            if (triggerButton == false || btn == null) {
                return;
            }

            btn.performClick();
        }
    };

    /**
     * Swaps the status buttons for a confirm/decline prompt, saving their visibility so decline
     * can restore exactly the previous layout.
     */
    View.OnClickListener reactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Saved into final locals because the decline listener created below reads them later.
            final int savedArm = armButton.getVisibility();
            final int savedDisarm = disarmButton.getVisibility();
            final int savedStay = stayButton.getVisibility();
            final int savedSleep = sleepButton.getVisibility();

            // The highlight is hidden too, since the button it sat behind is about to disappear.
            buttonElevator.setVisibility(ImageButton.INVISIBLE);

            armButton.setVisibility(ImageButton.INVISIBLE);
            disarmButton.setVisibility(ImageButton.INVISIBLE);
            stayButton.setVisibility(ImageButton.INVISIBLE);
            sleepButton.setVisibility(ImageButton.INVISIBLE);
            centerCircleLabel.setVisibility(TextView.INVISIBLE);
            areaIcon.setVisibility(ImageButton.INVISIBLE);
            reactMessageLabel.setVisibility(TextView.VISIBLE);


            reactConfirmButton.setVisibility(ImageButton.VISIBLE);
            reactDeclineButton.setVisibility(ImageButton.VISIBLE);

            // Listeners are attached on every react tap, replacing the previous ones, so each
            // prompt restores the visibilities saved for it.
            reactConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm only shows the loader and starts the service; the reply with step
                    // "react" closes the screen.
                    miniLoader.setVisibility(View.VISIBLE);
                    miniLoaderBack.setVisibility(View.VISIBLE);

                    Intent intent = new Intent(getSafeContext(), IntentServiceReact.class);

                    intent.setAction("set");
                    intent.putExtra("step", "react");
                    intent.putExtra("system_id", systemId);
                    intent.putExtra("area_id", areaId);
                    getSafeContext().startService(intent);
                }
            });

            reactDeclineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonElevator.setVisibility(ImageButton.INVISIBLE);
                    armButton.setVisibility(savedArm);
                    disarmButton.setVisibility(savedDisarm);
                    stayButton.setVisibility(savedStay);
                    sleepButton.setVisibility(savedSleep);
                    centerCircleLabel.setVisibility(TextView.VISIBLE);
                    areaIcon.setVisibility(ImageButton.VISIBLE);
                    reactMessageLabel.setVisibility(TextView.INVISIBLE);
                    reactConfirmButton.setVisibility(ImageButton.INVISIBLE);
                    reactDeclineButton.setVisibility(ImageButton.INVISIBLE);
                }
            });
        }
    };

    /**
     * Handles taps on a zone checkbox, its text or its whole row, all tagged with the zone key,
     * and keeps the "all zones" box and the bypass button in step with the individual boxes.
     */
    View.OnClickListener zoneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                // Every clickable part of a row carries the zone key under R.id.Zone_No, so the
                // row, label and checkbox all resolve to the same zone.
                String rowZone = (String)v.getTag(R.id.Zone_No);
                boolean allSelected = false;
                boolean allChildClick = false;
                // A tap on the "all" checkbox itself has already toggled it; a tap on its row or
                // label toggles it here so both paths leave the same state.
                if (rowZone.contentEquals("0") || v == allZonesCheckBox) {
                    if (v != allZonesCheckBox) {
                        allZonesCheckBox.setChecked(!allZonesCheckBox.isChecked());
                    }
                    allChildClick = true;
                    allSelected = allZonesCheckBox.isChecked();
                }

                // Counts checked zone boxes after the update, excluding the "all" box.
                int zoneCounter = 0;

                for (int i = 0; i < zoneCheckBoxes.size(); i++) {
                    CheckBox cb = (CheckBox) zoneCheckBoxes.get(i);
                    String chtag = (String) zoneCheckBoxes.get(i).getTag(R.id.Zone_No);
                    // An "all" tap copies its state to every zone box; otherwise only the box
                    // whose tag matches the tapped view changes.
                    if (allChildClick) {
                        cb.setChecked(allSelected);
                    } else {
                        if (rowZone.contentEquals(chtag)) {
                            // A checkbox tapped directly was already toggled by the framework, so
                            // toggling it again here would undo the tap.
                            if (v != cb) {
                                cb.setChecked(!cb.isChecked());
                            }
                        }
                    }
                    if (cb.isChecked()) {
                        zoneCounter++;
                    } else {
                        // Any unchecked zone clears "all"; for example with three zones all
                        // checked, unticking one leaves a count of 2 and "all" cleared.
                        if (allZonesCheckBox.isChecked()) {
                            allZonesCheckBox.setChecked(false);
                        }
                    }
                }
                // When every zone is checked "all" is set again; with no zones at all, 0 equals 0
                // and "all" is set while the button stays disabled.
                if (zoneCounter == zoneCheckBoxes.size()) {
                    allZonesCheckBox.setChecked(true);
                }

                // Bypass is allowed only while at least one zone is selected.
                Button btn = (Button) findViewById(R.id.bypassBtn);
                btn.setEnabled(zoneCounter > 0);

            } catch (Exception ex) {
                String errMsg = ex.getMessage();
                if (errMsg != null) {
                    Toast.makeText(getSafeContext(), "Klaida: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Sends the checked zones with the stored PIN to the bypass service; its reply arrives as step
     * "BypassZones" and triggers a status resubmit.
     */
    View.OnClickListener bypassClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ArrayList<String> zonesToBypass = new ArrayList<String>();
            for (int i = 0; i < zoneCheckBoxes.size(); i++) {
                CheckBox cb = (CheckBox) zoneCheckBoxes.get(i);
                if (cb.isChecked()) {
                    // Each zone is sent in the form zone[key]; zone key 5 becomes "zone[5]".
                    zonesToBypass.add("zone[" + zoneCheckBoxes.get(i).getTag(R.id.Zone_No) + "]");
                }
            }
            Intent intent = new Intent(getSafeContext(), IntentServiceBypassZones.class);

            intent.setAction("set");
            intent.putExtra("area_id", areaId);
            intent.putExtra("zones_to_bypass", zonesToBypass);
            // Reuses the PIN from the failed submission, so the user is not asked again.
            intent.putExtra("area_pin", areaPin);
            intent.putExtra("system_id", systemId);
            intent.putExtra("step", "BypassZones");

            ((ProgressBar) activity.findViewById(R.id.bypassMiniLoader)).setVisibility(ProgressBar.VISIBLE);
            activity.findViewById(R.id.bypassLoaderBack).setVisibility(View.VISIBLE);

            getSafeContext().startService(intent);
        }
    };

    /**
     * Converts dp to pixels with the display density and truncates; 10 dp at density 2.75 gives 27
     * px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Paleidziama sukurti zonu saraso forma pavidu: [ ] Visos zonos, kad galima butu bypassinti kelias zonas
     * @param failedZones zonu sarasas (zonos numeris, zonos pavadinimas)
     */
    private void showBypassZones(Map<String,String> failedZones) {

        // Rebuilds the list from scratch on every call, clearing both the views and zoneCheckBoxes
        // so repeated failures do not add duplicate rows.
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.contentLayout);
        container.removeAllViews();
        zoneCheckBoxes.clear();

        // The stroke is transparent, so strokeWidth adds spacing around each white row without a
        // visible border.
        int margin = dpToPx(10);
        int strokeWidth = dpToPx(1);

        ((TextView) activity.findViewById(R.id.bypassTitleLab)).setText(
                UserPreferences.getInstance().getPreference("systems.titles.bypassZones")
        );

        // Rows follow the HashMap's iteration order, so the "all" row and the zones are not
        // guaranteed to appear in key order.
        for (Map.Entry<String, String> entry : failedZones.entrySet()) {

            LinearLayout ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, margin, 0, 0);
            ll.setLayoutParams(lp);
            // The row, its checkbox and its label all carry the same key, which zoneClickListener
            // uses to match taps to checkboxes.
            ll.setTag(R.id.Zone_No, entry.getKey());
            ll.setOnClickListener(zoneClickListener);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.WHITE);
            gd.setStroke(strokeWidth, Color.TRANSPARENT);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ll.setBackgroundDrawable(gd);
            } else {
                ll.setBackground(gd);
            }

            CheckBox cb = new CheckBox(activity);
            cb.setTag(R.id.Zone_No, entry.getKey());
            ll.addView(cb);

            // The "0" entry becomes the "all zones" checkbox and is kept out of zoneCheckBoxes so
            // counts cover real zones only.
            if (entry.getKey().contentEquals("0")) {
                allZonesCheckBox = cb;
                allZonesCheckBox.setOnClickListener(zoneClickListener);
            } else {
                cb.setOnClickListener(zoneClickListener);
                zoneCheckBoxes.add(cb);
            }

            TextView tw = new TextView(activity);
            tw.setText(entry.getValue());
            tw.setTag(R.id.Zone_No, entry.getKey());
            tw.setOnClickListener(zoneClickListener);
            tw.setTypeface(null, Typeface.BOLD);
            tw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tw.setTextColor(activity.getResources().getColor(R.color.brandPrimary));
            tw.setPadding(dpToPx(10), 0, 0, 0);

            ll.addView(tw);
            container.addView(ll);
        }
        // callOnClick runs the listener without toggling, so "all" stays checked and every zone
        // box is ticked, which also enables the bypass button.
        allZonesCheckBox.setChecked(true);
        allZonesCheckBox.callOnClick();

        // The zone list is shown only after all rows exist and the initial selection is applied.
        activity.findViewById(R.id.zoneContainer).setVisibility(LinearLayout.VISIBLE);
    }

    // Logging is disabled
    private static void logMessage(String msg) {
    }
}
