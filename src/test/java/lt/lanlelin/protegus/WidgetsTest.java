/*
 * Places switch and area widgets through Robolectric's widget host and configures each by picking
 * a row on its configure screen. Tests then check what the widget shows and what tapping it
 * starts. Several static helpers here are also used by PushMessagesTest. Configure screens fill
 * their lists through services, so awaitServices is called before any row is read. Further tests
 * cover signed-out, failed and empty lists, items that leave the list once they have a widget,
 * deleting one of two widgets for the same item, and the stored data that a delete clears.
 */
package lt.lanlelin.protegus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lt.lanlelin.protegus.activities.AreaActionActivity;
import lt.lanlelin.protegus.activities.SplashActivity;
import lt.lanlelin.protegus.activities.SwitchActionActivity;
import lt.lanlelin.protegus.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus.standin.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 11 and 12: home-screen widgets for switches and areas, configured from the portal's lists. */
@RunWith(AppTestRunner.class)
public class WidgetsTest {
    private State portal;
    private Context context;
    /**
     * Shadow of the widget manager: createWidget gives a new widget id and getViewFor returns the
     * views that widget shows now.
     */
    private ShadowAppWidgetManager host;

    @Before
    public void setUp() throws Exception {
        portal = Phone.signIn();
        context = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(context));
    }

    /** The launcher places a widget and opens its configure screen, as a widget host does. */
    static <T extends Activity> ActivityController<T> configure(Class<T> screen, int widgetId) {
        // The configure action and the widget id are what a configure screen reads to know which
        // widget it is setting up.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup runs the screen through create, start and resume, so it has begun loading its list
        // when it is returned.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The names shown in the configure screen's list, one row each. */
    static List<String> rows(Activity screen) {
        List<String> names = new ArrayList<>();
        LinearLayout list = screen.findViewById(R.id.contentLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row has its radio button at child 0 and, at child 2, a group whose child 1
            // holds the name, so a change to the row layout breaks these indexes.
            ViewGroup texts = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(2);
            names.add(((TextView) texts.getChildAt(1)).getText().toString());
        }
        return names;
    }

    /** Picks the row with that name and presses Add, as the user does. */
    static void add(Activity screen, String name) {
        LinearLayout list = screen.findViewById(R.id.contentLayout);
        // For a name not in the list indexOf gives -1, getChildAt(-1) gives null, and the next
        // call throws a NullPointerException.
        View radio = ((ViewGroup) list.getChildAt(rows(screen).indexOf(name))).getChildAt(0);
        radio.performClick();
        assertTrue(((Checkable) radio).isChecked());
        View add = screen.findViewById(R.id.add_button);
        // Add is enabled only once a row is checked, and pressing it must set RESULT_OK, the
        // result a widget host takes as keeping the widget.
        assertTrue(add.isEnabled());
        add.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** A widget placed and configured, on its configure screen, for the item of that name. */
    private static int widget(ShadowAppWidgetManager host, Class<? extends AppWidgetProvider> provider, int layout,
                              Class<? extends Activity> screen, String name) {
        int widgetId = host.createWidget(provider, layout);
        Activity configuring = configure(screen, widgetId).get();
        // The list is filled in after the screen starts, so rows are picked only after
        // awaitServices.
        Phone.awaitServices();
        add(configuring, name);
        return widgetId;
    }

    static int switchWidget(ShadowAppWidgetManager host, String name) {
        return widget(host, SwitchWidget.class, R.layout.switch_widget, SwitchWidgetConfigureActivity.class, name);
    }

    static int areaWidget(ShadowAppWidgetManager host, String name) {
        return widget(host, AreaWidget.class, R.layout.area_widget, AreaWidgetConfigureActivity.class, name);
    }

    static int imageResource(View widget, int imageId) {
        // Reads the resource id the image's drawable was made from. bitmapResource does the same
        // for images set as a bitmap, going through the bitmap instead.
        return shadowOf(((ImageView) widget.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    static int bitmapResource(View widget, int imageId) {
        return shadowOf(((BitmapDrawable) ((ImageView) widget.findViewById(imageId)).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private Intent tap(View widget, int viewId) {
        widget.findViewById(viewId).performClick();
        // The click fires the widget's pending intent, so the next started activity is what the
        // tap opens.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void switchWidgetShowsTheOutputAndOpensTheSwitchScreen() {
        SwitchWidgetConfigureActivity screen = configure(SwitchWidgetConfigureActivity.class,
                host.createWidget(SwitchWidget.class, R.layout.switch_widget)).get();
        Phone.awaitServices();
        // With no widgets yet, all four outputs are listed.
        assertEquals(List.of("gate", "lights", "siren", "heating"), rows(screen));
        int widgetId = switchWidget(host, "lights");

        View widget = host.getViewFor(widgetId);
        // The lights widget shows its name and the on icon, and a tap opens the switch screen as a
        // pgm, type 1, with item 32 and this widget's id.
        assertEquals("lights", ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals(R.drawable.icon_pgm_on, imageResource(widget, R.id.widget_icon));
        Intent open = tap(widget, R.id.widget_icon);
        assertEquals(SwitchActionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(widgetId, open.getIntExtra("widget_id", 0));
        assertEquals(32, open.getIntExtra("item_id", 0));
        assertEquals(1, open.getIntExtra("widget_type", -1));

        SwitchWidgetConfigureActivity next = configure(SwitchWidgetConfigureActivity.class,
                host.createWidget(SwitchWidget.class, R.layout.switch_widget)).get();
        Phone.awaitServices();
        // lights already has a widget, so the next configure screen leaves it out.
        assertEquals(List.of("gate", "siren", "heating"), rows(next));
    }

    @Test
    public void switchWidgetShowsTheDownloadedIcon() {
        // The icon download runs first, so the gate widget shows a bitmap instead of its resource
        // icon.
        IntentServiceGetSwitchIcons.enqueueWork(new Intent(context, IntentServiceGetSwitchIcons.class), context);
        Phone.awaitServices();
        View widget = host.getViewFor(switchWidget(host, "gate"));
        ImageView icon = widget.findViewById(R.id.widget_icon);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        assertFalse(imageResource(widget, R.id.widget_icon) == R.drawable.icon_pgm_off);
    }

    @Test
    public void switchWidgetConfigureBranches() {
        Phone.signOut();
        SwitchWidgetConfigureActivity screen = configure(SwitchWidgetConfigureActivity.class,
                host.createWidget(SwitchWidget.class, R.layout.switch_widget)).get();
        Phone.awaitServices();
        // Signed out, the screen shows the login container instead of a list.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginContainer).getVisibility());
        assertLoginOpensTheApp(screen);

        Phone.signInCookies(portal);
        screen = configure(SwitchWidgetConfigureActivity.class, host.createWidget(SwitchWidget.class, R.layout.switch_widget)).get();
        // The started services are cleared before the looper idles for ten seconds, so the list
        // never loads and the failure label shows; tapping it loads again and brings back the four
        // rows.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.failureLab).getVisibility());
        screen.findViewById(R.id.failureLab).performClick();
        Phone.awaitServices();
        assertEquals(View.GONE, screen.findViewById(R.id.failureLab).getVisibility());
        assertEquals(4, rows(screen).size());

        for (State.AlarmSystem system : portal.systems) {
            // With every output list emptied, the loading message holds the noSwitchesFound
            // preference text instead of rows.
            system.outputs.clear();
        }
        screen = configure(SwitchWidgetConfigureActivity.class, host.createWidget(SwitchWidget.class, R.layout.switch_widget)).get();
        Phone.awaitServices();
        assertEquals(UserPreferences.getInstance().getPreference("mobileapp.statuses.noSwitchesFound"),
                ((TextView) screen.findViewById(R.id.loadingMessage)).getText().toString());
    }

    /** The login button opens the app in a task of its own, as a start from the application context needs. */
    private static void assertLoginOpensTheApp(Activity screen) {
        screen.findViewById(R.id.loginBtn).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // Only FLAG_ACTIVITY_NEW_TASK is checked through the mask; other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Both configure screens are open before either item is picked; then the first widget is deleted. */
    private int keptOfTwo(AppWidgetProvider provider, int layout, Class<? extends Activity> screen, String name) {
        // The widget that is later deleted is configured first but its item is picked last, after
        // the kept widget's, and the kept widget must still update after the delete.
        int gone = host.createWidget(provider.getClass(), layout);
        Activity first = configure(screen, gone).get();
        Phone.awaitServices();
        int kept = host.createWidget(provider.getClass(), layout);
        Activity second = configure(screen, kept).get();
        Phone.awaitServices();
        add(second, name);
        add(first, name);
        deleted(provider, gone);
        return kept;
    }

    @Test
    public void deletingOneOfTwoWidgetsOfAnItemKeepsTheOther() {
        // attic is area 13 and lights is pgm 32, the items the updates below target.
        int area = keptOfTwo(new AreaWidget(), R.layout.area_widget, AreaWidgetConfigureActivity.class, "attic");
        int lights = keptOfTwo(new SwitchWidget(), R.layout.switch_widget, SwitchWidgetConfigureActivity.class, "lights");

        AreaWidget.updateAreaWidgets(context, 13, false, 1, false, false);
        SwitchWidget.updateWidgetsForPgm(context, 32, false, 8);
        // Idling the main looper lets both widget views refresh before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.icon_status_disarmed, bitmapResource(host.getViewFor(area), R.id.area_widget_icon));
        assertEquals(R.drawable.icon_pgm_off, imageResource(host.getViewFor(lights), R.id.widget_icon));
    }

    @Test
    public void deletingAWidgetClearsItsData() {
        int switchId = switchWidget(host, "gate");
        int areaId = areaWidget(host, "attic");
        deleted(new SwitchWidget(), switchId);
        deleted(new AreaWidget(), areaId);

        // Both widget kinds keep an entry under w plus the widget id in the SwitchWidget
        // preference file, and each item's own file, SwitchWidget.21 for gate and
        // SwitchWidget.13.2 for attic, is emptied.
        assertFalse(context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", 0).contains("w" + switchId));
        assertFalse(context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", 0).contains("w" + areaId));
        assertTrue(context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget.21", 0).getAll().isEmpty());
        assertTrue(context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget.13.2", 0).getAll().isEmpty());
    }

    /** The system tells the provider that the host deleted its widget. */
    private void deleted(AppWidgetProvider provider, int widgetId) {
        // AppWidgetProvider.onReceive hands the deleted action, with the id from
        // EXTRA_APPWIDGET_ID, to the provider's onDeleted.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    @Test
    public void areaWidgetShowsTheAreaAndOpensTheAreaScreen() {
        int widgetId = areaWidget(host, "attic");
        View widget = host.getViewFor(widgetId);
        assertEquals("attic", ((TextView) widget.findViewById(R.id.area_widget_name_text)).getText().toString());
        // The alarmed attic shows the armed-alarm bitmap, and shed shows area_disabled.
        assertEquals(R.drawable.icon_status_armed_alarm, bitmapResource(widget, R.id.area_widget_icon));
        assertEquals(R.drawable.area_disabled, bitmapResource(host.getViewFor(areaWidget(host, "shed")), R.id.area_widget_icon));
        Intent open = tap(widget, R.id.area_widget_icon);
        assertEquals(AreaActionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(13, open.getIntExtra("item_id", 0));
        // icon_number comes as a string extra, not an int.
        assertEquals("2", open.getStringExtra("icon_number"));
        assertTrue(open.getBooleanExtra("area_alarmed", false));

        AreaWidgetConfigureActivity next = configure(AreaWidgetConfigureActivity.class,
                host.createWidget(AreaWidget.class, R.layout.area_widget)).get();
        Phone.awaitServices();
        // attic and shed now have widgets, so four of the six areas remain.
        assertEquals(List.of("ground floor", "garage", "office", "cottage"), rows(next));
    }

    @Test
    public void areaWidgetConfigureBranches() {
        Phone.signOut();
        AreaWidgetConfigureActivity screen = configure(AreaWidgetConfigureActivity.class,
                host.createWidget(AreaWidget.class, R.layout.area_widget)).get();
        Phone.awaitServices();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginContainer).getVisibility());
        assertLoginOpensTheApp(screen);

        Phone.signInCookies(portal);
        screen = configure(AreaWidgetConfigureActivity.class, host.createWidget(AreaWidget.class, R.layout.area_widget)).get();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.failureLab).getVisibility());
        screen.findViewById(R.id.failureLab).performClick();
        Phone.awaitServices();
        // After the retry all six areas are listed.
        assertEquals(6, rows(screen).size());

        for (State.AlarmSystem system : portal.systems) {
            system.areas.clear();
        }
        screen = configure(AreaWidgetConfigureActivity.class, host.createWidget(AreaWidget.class, R.layout.area_widget)).get();
        Phone.awaitServices();
        // With every area list emptied, the noAreasFound text is shown instead of rows.
        assertEquals(UserPreferences.getInstance().getPreference("mobileapp.statuses.noAreasFound"),
                ((TextView) screen.findViewById(R.id.loadingMessage)).getText().toString());
    }
}
