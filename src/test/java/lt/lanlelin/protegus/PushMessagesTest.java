/*
 * Delivers push message data to the app's listener service and checks what each kind of message
 * changes. Messages of type pgm update the on state of matching switch and pgm shortcuts and of
 * switch widgets, and messages of type area update area shortcut icons and area widgets. Any other
 * message is posted as a notification. Each test sets up shortcuts or widgets through the Phone
 * and WidgetsTest helpers, sends one or more messages with push, then reads the shortcuts, the
 * widget views or the posted notifications.
 */
package lt.lanlelin.protegus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.webkit.WebView;

import lt.lanlelin.protegus.activities.AreaActionActivity;
import lt.lanlelin.protegus.activities.MainActivity;
import lt.lanlelin.protegus.activities.SwitchActionActivity;
import lt.lanlelin.protegus.services.ServiceGCMListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 13: push messages update shortcuts and widgets, or post a notification. */
@RunWith(AppTestRunner.class)
public class PushMessagesTest {
    private Context context;
    /**
     * Shadow of the widget manager, used to create widgets and to read the views a widget
     * currently shows.
     */
    private ShadowAppWidgetManager host;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Phone.signIn();
        context = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(context));
        notifications = context.getSystemService(NotificationManager.class);
    }

    /** The push service hands the message's data to the app's listener. */
    private void push(String... keysAndValues) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments alternate key and value, so an odd count makes keysAndValues[i + 1] run past
        // the end of the array and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The service is created and given the message with flags 0 and start id 1, and
        // awaitServices runs before the test reads any shortcut, widget or notification.
        Robolectric.buildService(ServiceGCMListener.class, message).create().startCommand(0, 1);
        Phone.awaitServices();
    }

    @Test
    public void pgmMessageUpdatesItsShortcutsAndSwitchWidgets() {
        // The area shortcut is a control: pgm messages must not change the screen it opens.
        Phone.addShortcut("type=area&item_id=11", "11|area|5");
        // This switch has item id 21 but pgm id 31, and the later message for id 31 turns it on,
        // so pgm messages reach switch shortcuts by their pgm_id.
        Phone.addShortcut("type=switch&item_id=21&icon=7&pgm_id=31", "21|switch|5");
        assertTrue(Phone.addShortcut("type=pgm&item_id=32&icon=8&on=1&pgm_id=32", "32|pgm|5").getIntent().getBooleanExtra("is_on", false));
        int widgetId = WidgetsTest.switchWidget(host, "lights");

        // Pgm 32 goes from on to off, and the lights widget, set up for that pgm, must show the
        // off icon too.
        push("type", "pgm", "id", "32", "on", "0", "enabled", "1", "icon_number", "8");
        push("type", "pgm", "id", "31", "on", "1", "enabled", "1", "icon_number", "7");
        Intent pgm = Phone.shortcut("32|pgm|5").getIntent();
        Intent output = Phone.shortcut("21|switch|5").getIntent();
        assertFalse(pgm.getBooleanExtra("is_on", true));
        assertTrue(output.getBooleanExtra("is_on", false));
        assertEquals(SwitchActionActivity.class.getName(), pgm.getComponent().getClassName());
        assertEquals(SwitchActionActivity.class.getName(), output.getComponent().getClassName());
        // Pgm shortcuts keep widget_type 1 and switch shortcuts 0 after the update.
        assertEquals(1, pgm.getIntExtra("widget_type", -1));
        assertEquals(0, output.getIntExtra("widget_type", -1));
        assertEquals(AreaActionActivity.class.getName(), Phone.shortcut("11|area|5").getIntent().getComponent().getClassName());
        assertEquals(R.drawable.icon_pgm_off, WidgetsTest.imageResource(host.getViewFor(widgetId), R.id.widget_icon));
    }

    @Test
    public void areaMessageUpdatesItsShortcutsAndAreaWidgets() {
        Phone.addShortcut("type=area&item_id=11", "11|area|5");
        int widgetId = WidgetsTest.areaWidget(host, "ground floor");

        // Status 2 with alarmed 1 gives the armed-alarm icon, in its circled form on the shortcut
        // and as a bitmap on the widget.
        push("type", "area", "id", "11", "status", "2", "alarmed", "1");
        ShortcutInfo info = Phone.shortcut("11|area|5");
        assertEquals(R.drawable.icon_status_armed_alarm_circle, info.getIcon().getResId());
        assertEquals(R.drawable.icon_status_armed_alarm, WidgetsTest.bitmapResource(host.getViewFor(widgetId), R.id.area_widget_icon));
    }

    @Test
    public void otherMessagePostsANotificationThatOpensItsPath() throws Exception {
        // The stored id is 7 and the notification is found under 8, so each message takes the next
        // id.
        UserPreferences.getInstance().setNotificationId(7);
        push("message", "Area armed", "systemName", "Home", "icon", "3", "sound", "true", "path", "/system/view/1");

        Notification posted = shadowOf(notifications).getNotification(8);
        assertEquals("Home", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Area armed", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // sound true without customSound selects the protegus_sound channel, and icon 3 gives a
        // large icon.
        assertEquals("protegus_sound", posted.getChannelId());
        assertNotNull(posted.getLargeIcon());

        // Sending the content intent acts as a tap; MainActivity is then built from the started
        // intent to check that the page it loads ends with the message's path.
        posted.contentIntent.send();
        Phone.awaitServices();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("https://m.portal.example//system/view/1", RecordingWebView.lastPage((WebView) main.findViewById(R.id.web_view)));
    }

    @Test
    public void notificationBranches() {
        // With 50 stored, the next two messages land at ids 0 and 1, so the counter starts again
        // from zero here instead of going on to 51.
        UserPreferences.getInstance().setNotificationId(50);
        // A customSound selects protegus_alert, and with no systemName the app name becomes the
        // title.
        push("message", "a", "sound", "true", "customSound", "customSound.wav");
        Notification first = shadowOf(notifications).getNotification(0);
        assertEquals("protegus_alert", first.getChannelId());
        assertEquals(context.getString(R.string.app_name), first.extras.getString(Notification.EXTRA_TITLE));

        // No sound gives protegus_muted, icon 0 gives no large icon, and no path gives no content
        // intent.
        push("message", "b", "icon", "0");
        Notification second = shadowOf(notifications).getNotification(1);
        assertEquals("protegus_muted", second.getChannelId());
        assertEquals(null, second.getLargeIcon());
        assertEquals(null, second.contentIntent);
    }
}
