package lt.lanlelin.protegus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;


import lt.lanlelin.protegus.activities.SwitchActionActivity;
import lt.lanlelin.protegus.standin.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 9: a switch or PGM shortcut flips its output. */
@RunWith(AppTestRunner.class)
public class SwitchActionTest {
    private State portal;
    private Context context;
    private ShortcutManager shortcuts;

    @Before
    public void setUp() throws Exception {
        portal = Phone.signIn();
        context = RuntimeEnvironment.getApplication();
        shortcuts = context.getSystemService(ShortcutManager.class);
    }

    /** Adds the shortcut as the portal page asks for it, and opens it as the launcher does. */
    private SwitchActionActivity open(String query, String id) {
        new ShortcutHelper(context).addShortcut("https://m.portal.example/shortcut/add?u=5&item_name=x&" + query);
        Phone.awaitServices();
        return Robolectric.buildActivity(SwitchActionActivity.class, ShortcutsTest.shortcut(shortcuts, id).getIntent()).setup().get();
    }

    private static void passTime(int millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void switchShortcutTurnsTheSwitchOn() {
        SwitchActionActivity activity = open("type=switch&item_id=21&icon=7&pgm_id=31", "21|switch|5");
        Phone.awaitServices();
        assertTrue(portal.output("switch", 21).on);

        ShortcutInfo info = ShortcutsTest.shortcut(shortcuts, "21|switch|5");
        assertTrue(info.getIntent().getBooleanExtra("is_on", false));
        assertEquals(R.drawable.icon_pgm_on, info.getIcon().getResId());
        passTime(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pgmShortcutTurnsThePgmOff() {
        open("type=pgm&item_id=32&icon=8&on=1&pgm_id=32", "32|pgm|5");
        Phone.awaitServices();
        assertFalse(portal.output("pgm", 32).on);
        assertFalse(ShortcutsTest.shortcut(shortcuts, "32|pgm|5").getIntent().getBooleanExtra("is_on", true));
    }

    @Test
    public void disabledOutputShowsTheMessageAndCloses() {
        SwitchActionActivity activity = open("type=pgm&item_id=33&pgm_id=33", "33|pgm|5");
        Phone.awaitServices();
        assertEquals("Output is disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(portal.output("pgm", 33).on);
        passTime(2000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverErrorShowsTheStatusAndCloses() {
        new ShortcutHelper(context).addShortcut("https://m.portal.example/shortcut/add?u=5&item_name=x&type=switch&item_id=21");
        Phone.awaitServices();
        portal.failWithStatus = 500;
        SwitchActionActivity activity = Robolectric.buildActivity(SwitchActionActivity.class,
                ShortcutsTest.shortcut(shortcuts, "21|switch|5").getIntent()).setup().get();
        Phone.awaitServices();
        assertEquals(UserPreferences.getInstance().getPreference("mobileapp.errors.requestError") + " 500",
                ShadowToast.getTextOfLatestToast());
        passTime(2000);
        assertTrue(activity.isFinishing());
    }
}
