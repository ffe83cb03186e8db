/*
 * Runs a short toggle of a switch or PGM item for a home-screen shortcut or widget, showing its
 * icon while two service round-trips complete. handleIntent sets the icon and starts a status
 * service with action "get". The local broadcast receiver then advances through the state field.
 * On the first reply it starts IntentServiceSetSwitchStatus with the opposite on/off value, and on
 * the second it updates the shortcut or widget and finishes after one second. A reply carrying any
 * error extra shows a toast and finishes after two seconds.
 */
package lt.lanlelin.protegus.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import lt.lanlelin.protegus.R;
import lt.lanlelin.protegus.ShortcutHelper;
import lt.lanlelin.protegus.SwitchWidget;
import lt.lanlelin.protegus.UserPreferences;
import lt.lanlelin.protegus.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus.services.IntentServiceSetSwitchStatus;

/**
 * Activity that shows progressbar for short actions
 */
public class SwitchActionActivity extends Activity {

    /**
     * Steps of one toggle, in order: waiting for the current status, then waiting for the result
     * of setting the new status. GetSecondaryStatus is never assigned in this class.
     */
    private enum ActionState {
        None,
        GetPrimaryStatus,
        SendNewStatus,
        GetSecondaryStatus
    }

    /**
     * Drives the receiver: replies that arrive while this is None are ignored.
     */
    private ActionState state = ActionState.None;
    /**
     * Kept so the delayed Runnables can call finish on this activity.
     */
    private Activity activity = null;
    private StatusReceiver statusReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_action);

        activity = this;

        // Register broadcast receiver to receive broadcasts
        IntentFilter filter = new IntentFilter("lt.protegus.BROADCAST");
        statusReceiver = new StatusReceiver();
        // Registered with the local broadcast manager under the same action string the receiver
        // checks, and paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);

        // Start getting status
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Only the "openShortcut" and "handleWidget" actions restart the flow; other new intents
        // are ignored.
        if (intent != null && intent.getAction() != null && intent.getAction() .equals("openShortcut")) {
            handleIntent(intent);
        }
        else if (intent != null && intent.getAction() != null && intent.getAction() .equals("handleWidget")) {
            handleIntent(intent);
        }

    }

    private static void logError(String message) {
    }


    private void showMessageAndFinish(String message) {

        // Resetting to None makes the receiver ignore any later reply during the two-second wait
        // before finish.
        state = ActionState.None;

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

        // Finish after 2 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 2000);
    }

    /**
     * Reads the launch extras, shows the item's icon and asks a status service for the item's
     * current state. The reply then arrives in StatusReceiver.
     */
    private void handleIntent(Intent intent) {
        Intent service = null;

        // Get data from intent
        String iconNumber = intent.getStringExtra("icon_number");
        String shortcutId = intent.getStringExtra("shortcut_id");
        boolean isOn = intent.getBooleanExtra("is_on", false);
        // widget_id defaults to 0 when missing, and 0 is later taken to mean a shortcut rather
        // than a widget.
        Integer widgetId = intent.getIntExtra("widget_id", 0);
        Integer itemId = intent.getIntExtra("item_id", 0);
        int widgetType = intent.getIntExtra("widget_type", 0);

        // Set icon to action-icon imageView
        ImageView imageView = (ImageView) findViewById(R.id.switchIcon);
        // From Android M the icon comes from ShortcutHelper by icon number and on/off state; on
        // older versions a fixed on or off drawable is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            imageView.setImageIcon(new ShortcutHelper(getApplicationContext()).getPgmIcon(iconNumber, isOn));
        else{
            if(isOn)
                imageView.setImageResource(R.drawable.icon_pgm_on);
            else
                imageView.setImageResource(R.drawable.icon_pgm_off);
        }

        // Set before the service starts so the first reply is read as the current status.
        state = ActionState.GetPrimaryStatus;
        if (widgetType == 0) {
            service = new Intent(getApplicationContext(), IntentServiceGetSwitchStatus.class);
            // Widget type 0 uses the switch status service and type 1 uses the PGM status service.
            // Without a shortcut_id extra one is built: for example, item 7 with type 0 gives
            // "7|switch|0".
            if (shortcutId == null){
                // shortcut (item) id: x | item type: switch | shortcutId id: 0
                shortcutId = "" + itemId + "|" + "switch" + "|0";
            }
        }
        else if (widgetType == 1) {
            service = new Intent(getApplicationContext(), IntentServiceGetPgmStatus.class);
            if (shortcutId == null){
                // shortcut (item) id: x | item type: pgm | shortcutId id: 0
                shortcutId = "" + itemId + "|" + "pgm" + "|0";
            }
        }

        // Any widget type other than 0 or 1 leaves service null, so nothing is started and no
        // reply follows.
        if (service == null) {
            logError("Neatpazintas widget type, todel nebuvo sukurtas naujas Intent. " + widgetType);
            return;
        }

        // App (widget) refresh
        service.setAction("get");

        service.putExtra("shortcut_id", shortcutId);
        service.putExtra("widget_id", widgetId);
        // Started from the application context, so the request is not bound to this activity's
        // lifetime.
        getApplicationContext().startService(service);
    }

    // BroadcastReceiver for widget status update
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null)
                return;
            // Only the app's own broadcast action is handled; anything else is dropped.
            if (!action.contentEquals("lt.protegus.BROADCAST"))
                return;

            // No action in progress
            if (state == ActionState.None)
                return;

            // First reply: an error extra ends the flow, otherwise the new state is sent.
            if (state == ActionState.GetPrimaryStatus) {
                // Check for errors
                if(intent.hasExtra("error")) {
                    showMessageAndFinish(intent.getStringExtra("error"));
                    return;
                }
                else if(intent.hasExtra("connection_error")) {
                    showMessageAndFinish(UserPreferences.getInstance().getPreference("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                }
                else if(intent.hasExtra("request_error")) {
                    showMessageAndFinish(UserPreferences.getInstance().getPreference("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                    return;
                }

                // Advanced before the set service starts, so its reply is handled by the
                // SendNewStatus branch.
                state = ActionState.SendNewStatus;

                String shortcutId = intent.getStringExtra("shortcut_id");
                String iconNumber = intent.getStringExtra("icon_number");
                boolean isOn = intent.getBooleanExtra("is_on", false);
                Integer pgmId = intent.getIntExtra("pgm_id", 0);
                Integer systemId = intent.getIntExtra("system_id", 0);
                Integer widgetId = intent.getIntExtra("widget_id", 0);
                int widgetType = intent.getIntExtra("widget_type", 0);

                // Set icon to action-icon imageView
                ImageView imageView = (ImageView) findViewById(R.id.switchIcon);
                // Only refreshes the icon from Android M; older versions keep the drawable chosen
                // in handleIntent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    imageView.setImageIcon(new ShortcutHelper(getApplicationContext()).getPgmIcon(iconNumber, isOn));

                // Trigger switch // Intent for the service
                Intent i = new Intent(getApplicationContext(), IntentServiceSetSwitchStatus.class);
                // The set request carries the inverse of the reported state: a reply with is_on
                // true makes the service switch the item off, and a missing extra (false) makes it
                // switch the item on.
                i.setAction("set");

                // Passing data to the service via Intent
                i.putExtra("is_on", !isOn);
                i.putExtra("pgm_id", pgmId); // used for api calls
                i.putExtra("system_id", systemId); // used for api calls
                i.putExtra("shortcut_id", shortcutId);
                i.putExtra("widget_id", widgetId);
                i.putExtra("widget_type", widgetType);

                getApplicationContext().startService(i); // start service
                return;
            }
            else if (state == ActionState.SendNewStatus) {

                // Reset first so further broadcasts are ignored whatever this reply holds, and the
                // progress bar is hidden on success and on error alike.
                state = ActionState.None;

                ProgressBar progressBar = (ProgressBar) findViewById(R.id.switchMiniLoader);
                progressBar.setVisibility(View.INVISIBLE);

                // Check for errors
                if(intent.hasExtra("error")) {
                    showMessageAndFinish(intent.getStringExtra("error"));
                    return;
                }
                else if(intent.hasExtra("connection_error")) {
                    showMessageAndFinish(UserPreferences.getInstance().getPreference("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                }
                else if(intent.hasExtra("request_error")) {
                    showMessageAndFinish(UserPreferences.getInstance().getPreference("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                    return;
                }

                String shortcutId = intent.getStringExtra("shortcut_id");
                // Here icon_number is read as an int extra with default 0 and turned back into a
                // string, unlike the string extra read in the first reply.
                Integer iconNumber = intent.getIntExtra("icon_number", 0);
                Boolean isOn = intent.getBooleanExtra("is_on", false);
                Boolean enabled = intent.getBooleanExtra("enabled", false);
                Integer widgetId = intent.getIntExtra("widget_id", 0);
                Integer pgmId = intent.getIntExtra("pgm_id", 0);
                int widgetType = intent.getIntExtra("widget_type", 0);

                // Set icon to action-icon imageView
                ImageView imageView = (ImageView) findViewById(R.id.switchIcon);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    imageView.setImageIcon(new ShortcutHelper(getApplicationContext()).getPgmIcon(iconNumber.toString(), isOn));

                // A widget id of 0 marks a shortcut, which is updated through ShortcutHelper with
                // type "pgm" for widget type 1 and "switch" otherwise; a nonzero id updates that
                // widget.
                if(widgetId == 0) {
                    // Update shortcut
                    ShortcutHelper shortcutHelper = new ShortcutHelper(getApplicationContext());
                    String shortcutType = "switch";
                    if(widgetType == 1)
                        shortcutType = "pgm";
                    shortcutHelper.updateShortcut(shortcutId, isOn, enabled, null, iconNumber.toString(), shortcutType, pgmId);
                }
                // Update widget
                else{
                    SwitchWidget.setWidgetState(getApplicationContext(), widgetId, isOn, iconNumber);
                }

                // Finish activity after one second
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A shorter delay than the error path: the result is shown for one second
                        // before the activity closes.
                        activity.finish();
                    }
                }, 1000L);
            }
        }
    }
}
