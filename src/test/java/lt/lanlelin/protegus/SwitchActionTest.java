/*
 * Opens SwitchActionActivity from switch and pgm shortcuts and checks its effect. On success the
 * output in the portal data flips, the shortcut's is_on flag and icon follow, and the screen
 * finishes after a delay. On failure, from a disabled output or a server status error, the screen
 * shows a toast and closes. A screen destroyed before awaitServices leaves the output unchanged.
 */
package lt.lanlelin.protegus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutInfo;


import lt.lanlelin.protegus.activities.SwitchActionActivity;
import lt.lanlelin.protegus.standin.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 9: a switch or PGM shortcut flips its output. */
@RunWith(AppTestRunner.class)
public class SwitchActionTest {
    /**
     * Portal data from signIn, read for output states and set to refuse or fail requests.
     */
    private State portal;

    @Before
    public void setUp() throws Exception {
        portal = Phone.signIn();
    }

    /** Adds the shortcut as the portal page asks for it, and opens it as the launcher does. */
    private SwitchActionActivity open(String query, String id) {
        // The shortcut's own intent starts the screen, so the extras it reads are the ones the
        // shortcut was built with.
        return Robolectric.buildActivity(SwitchActionActivity.class, Phone.addShortcut(query, id).getIntent()).setup().get();
    }

    @Test
    public void switchShortcutTurnsTheSwitchOn() {
        // The switch starts off, so opening it turns it on.
        SwitchActionActivity activity = open("type=switch&item_id=21&icon=7&pgm_id=31", "21|switch|5");
        Phone.awaitServices();
        assertTrue(portal.output("switch", 21).on);

        ShortcutInfo info = Phone.shortcut("21|switch|5");
        assertTrue(info.getIntent().getBooleanExtra("is_on", false));
        assertEquals(R.drawable.icon_pgm_on, info.getIcon().getResId());
        // One second after success the screen is finishing; the error cases wait two.
        Phone.passTime(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedScreenNoLongerActsOnReplies() {
        ShortcutInfo shortcut = Phone.addShortcut("type=switch&item_id=21&icon=7&pgm_id=31", "21|switch|5");
        // The screen goes through its whole lifecycle to destroy before awaitServices, and the
        // output stays off.
        Robolectric.buildActivity(SwitchActionActivity.class, shortcut.getIntent()).setup().pause().stop().destroy();
        Phone.awaitServices();
        assertFalse(portal.output("switch", 21).on);
    }

    @Test
    public void pgmShortcutTurnsThePgmOff() {
        open("type=pgm&item_id=32&icon=8&on=1&pgm_id=32", "32|pgm|5");
        Phone.awaitServices();
        assertFalse(portal.output("pgm", 32).on);
        assertFalse(Phone.shortcut("32|pgm|5").getIntent().getBooleanExtra("is_on", true));
    }

    @Test
    public void disabledOutputShowsTheMessageAndCloses() {
        // Pgm 33 is refused by the portal, and the reply's message is shown as a toast.
        SwitchActionActivity activity = open("type=pgm&item_id=33&pgm_id=33", "33|pgm|5");
        Phone.awaitServices();
        assertEquals("Output is disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(portal.output("pgm", 33).on);
        Phone.passTime(2000);
        assertTrue(activity.isFinishing());

        // With refuseWithoutMessages the refusal has no text, and the screen must still leave the
        // output off and close.
        portal.refuseWithoutMessages = true;
        activity = open("type=pgm&item_id=33&pgm_id=33", "33|pgm|5");
        Phone.awaitServices();
        assertFalse(portal.output("pgm", 33).on);
        Phone.passTime(2000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverErrorShowsTheStatusAndCloses() {
        ShortcutInfo shortcut = Phone.addShortcut("type=switch&item_id=21", "21|switch|5");
        portal.failWithStatus = 500;
        SwitchActionActivity activity = Robolectric.buildActivity(SwitchActionActivity.class, shortcut.getIntent()).setup().get();
        Phone.awaitServices();
        // The toast is the requestError preference text, a space and the status, here 500.
        assertEquals(UserPreferences.getInstance().getPreference("mobileapp.errors.requestError") + " 500",
                ShadowToast.getTextOfLatestToast());
        Phone.passTime(2000);
        assertTrue(activity.isFinishing());
    }
}
