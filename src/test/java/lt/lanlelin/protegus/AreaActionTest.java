/*
 * Checks the area shortcut screen against the portal State loaded by Phone.signIn. Each test adds
 * an area shortcut through Phone.addShortcut and opens AreaActionActivity from that shortcut's
 * intent. It drives the buttons and PIN fields, then reads the area's status, bypass and alarm
 * flags back from the State. Phone.awaitServices after each step lets the services the screen
 * starts run to their end before anything is asserted. Phone.passTime moves the looper clock so
 * that delayed closing shows through isFinishing.
 */
package lt.lanlelin.protegus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.lanlelin.protegus.activities.AreaActionActivity;
import lt.lanlelin.protegus.standin.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 10: an area shortcut changes the area's status. */
@RunWith(AppTestRunner.class)
public class AreaActionTest {
    private State portal;
    private AreaActionActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new State per test, loaded from the seed, so status changes in one test do not carry
        // into the next; signIn also sets the session cookie on both hosts.
        portal = Phone.signIn();
    }

    /** Adds the area's shortcut as the portal page asks for it, opens it as the launcher does. */
    private void open(int areaId) {
        // The id looked up is built the same way the shortcut is keyed, so area 11 gives query
        // type=area&item_id=11 and id 11|area|5. If no dynamic shortcut has that id, addShortcut
        // returns null and getIntent throws.
        activity = Robolectric.buildActivity(AreaActionActivity.class,
                Phone.addShortcut("type=area&item_id=" + areaId, areaId + "|area|5").getIntent()).setup().get();
        Phone.awaitServices();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void enterPin(int field, String pin) {
        TextView pinField = activity.findViewById(field);
        pinField.setText(pin);
        // The PIN is submitted through IME_ACTION_DONE; the wait after it lets the status service
        // finish before the area is checked.
        pinField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Phone.awaitServices();
    }

    @Test
    public void armingWithThePinArmsTheAreaAndUpdatesItsShortcut() {
        open(11);
        assertTrue(shown(R.id.areaArmBtn) && shown(R.id.areaStayBtn) && shown(R.id.areaSleepBtn));
        assertFalse(shown(R.id.areaDisarmBtn));

        activity.findViewById(R.id.areaArmBtn).performClick();
        assertTrue(shown(R.id.pinNumericEdt));
        enterPin(R.id.pinNumericEdt, "12");
        // A two-digit PIN is refused before anything reaches the portal: the pinTooShort text is
        // toasted, the area stays at status 1 and the screen stays open for another try.
        assertEquals(UserPreferences.getInstance().getPreference("mobileapp.errors.pinTooShort"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, portal.area(11).status);
        assertFalse(activity.isFinishing());

        enterPin(R.id.pinNumericEdt, "1234");
        assertEquals(2, portal.area(11).status);
        // The shortcut keeps its id but its intent now carries the new status, 2, as icon_number.
        assertEquals("2", Phone.shortcut("11|area|5").getIntent().getStringExtra("icon_number"));
        // Closing is posted with a delay; one second of looper time is enough for it here.
        Phone.passTime(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openZonesAreBypassedThenTheAreaArms() {
        open(12);
        // Area 12 shows the PIN field at once, with no arm button press.
        assertTrue(shown(R.id.pinNumericEdt));
        enterPin(R.id.pinNumericEdt, "123456");

        assertTrue(shown(R.id.zoneContainer));
        // The zone list must be drawn above the action buttons, checked here by comparing their z
        // values.
        assertTrue(activity.findViewById(R.id.zoneContainer).getZ() > activity.findViewById(R.id.areaArmBtn).getZ());
        LinearLayout zones = activity.findViewById(R.id.contentLayout);
        // Three zones are listed, each with its checkbox ticked by default; pressing bypass then
        // marks the first two bypassed in the State and arms the area to status 2.
        assertEquals(3, zones.getChildCount());
        for (int i = 0; i < zones.getChildCount(); i++) {
            assertTrue(((CheckBox) ((LinearLayout) zones.getChildAt(i)).getChildAt(0)).isChecked());
        }
        activity.findViewById(R.id.bypassBtn).performClick();
        Phone.awaitServices();

        assertTrue(portal.area(12).zones.get(0).bypassed && portal.area(12).zones.get(1).bypassed);
        assertEquals(2, portal.area(12).status);
    }

    @Test
    public void reactConfirmClearsTheAlarm() {
        open(13);
        assertTrue(shown(R.id.reactBtn));
        // An alarmed area opens on the react button instead of the PIN field.
        assertFalse(shown(R.id.pinNumericEdt));

        activity.findViewById(R.id.reactBtn).performClick();
        assertTrue(shown(R.id.reactConfirmBtn) && shown(R.id.reactMessageLab));
        activity.findViewById(R.id.reactConfirmBtn).performClick();
        Phone.awaitServices();
        assertFalse(portal.area(13).alarmed);
        Phone.passTime(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void areaWithDisabledOutputClosesWithItsMessage() {
        open(15);
        // Area 15 is refused on opening: the areaPgmDisabled text is toasted and the screen closes
        // once two seconds of looper time have passed.
        assertEquals(UserPreferences.getInstance().getPreference("mobileapp.errors.areaPgmDisabled"), ShadowToast.getTextOfLatestToast());
        Phone.passTime(2000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyOnThePinFieldCloses() {
        open(11);
        activity.findViewById(R.id.areaArmBtn).performClick();
        // Back delivered through onKeyPreIme while the PIN field is shown closes the screen at
        // once, with no passTime needed.
        activity.findViewById(R.id.pinNumericEdt).onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void areaScreenBranches() {
        open(14);
        activity.findViewById(R.id.areaStayBtn).performClick();
        assertTrue(shown(R.id.pinTextualEdt));
        enterPin(R.id.pinTextualEdt, "wrong");
        // A wrong textual password is reported with the literal "Wrong password" toast, not a
        // preference text, and the status stays at 1.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(1, portal.area(14).status);

        // Each call to open replaces activity, so the asserts that follow read the newest screen.
        open(16);
        assertEquals(2, portal.area(16).status);
        declineReact();
    }

    private void declineReact() {
        // Declining the react prompt keeps the alarm set and goes back to the disarm button.
        open(13);
        activity.findViewById(R.id.reactBtn).performClick();
        activity.findViewById(R.id.reactDeclineBtn).performClick();
        assertTrue(shown(R.id.areaDisarmBtn));
        assertFalse(shown(R.id.reactConfirmBtn));
        assertTrue(portal.area(13).alarmed);
    }
}
