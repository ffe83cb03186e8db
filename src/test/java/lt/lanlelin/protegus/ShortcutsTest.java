/*
 * Feeds portal page URLs under shortcut/add, shortcut/remove and user/delete to the web view's
 * client and checks the launcher shortcuts they create, replace or delete. A sync is also checked
 * to drop shortcuts whose item the portal no longer lists. Each test signs in, starts MainActivity
 * and takes the WebViewClient it installed. navigate hands a URL to that client and returns the
 * page the app loads in reply. Shortcut ids join item id, type and user, as in 13|area|5, and
 * tests look a shortcut up by that id or list every dynamic id.
 */
package lt.lanlelin.protegus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus.activities.AreaActionActivity;
import lt.lanlelin.protegus.activities.MainActivity;
import lt.lanlelin.protegus.activities.SwitchActionActivity;
import lt.lanlelin.protegus.standin.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 8: launcher shortcuts that the portal page asks for. */
@RunWith(AppTestRunner.class)
public class ShortcutsTest {
    /**
     * Portal data from signIn, which a test edits to make an item disappear.
     */
    private State portal;
    private WebView webView;
    private WebViewClient page;
    private ShortcutManager shortcuts;

    @Before
    public void setUp() throws Exception {
        portal = Phone.signIn();
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        webView = activity.findViewById(R.id.web_view);
        // Calling this client directly acts as the page following a link.
        page = shadowOf(webView).getWebViewClient();
        shortcuts = activity.getSystemService(ShortcutManager.class);
    }

    /** The page navigates to the URL, and the app answers with the page it loads instead. */
    private String navigate(String url) {
        // The boolean result is ignored; what counts is the URL loaded in reply, taken as the last
        // non-script URL the recording shadow saw.
        page.shouldOverrideUrlLoading(webView, url);
        return RecordingWebView.lastPage(webView);
    }

    /**
     * Ids of every dynamic shortcut, in the order the manager returns them.
     */
    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo info : shortcuts.getDynamicShortcuts()) {
            ids.add(info.getId());
        }
        return ids;
    }

    @Test
    public void addedAreaShortcutOpensTheAreaScreenAndGetsItsStatus() {
        String add = "https://m.portal.example/shortcut/add?type=area&item_id=13&u=5&item_name=Attic&icon=1";
        // The reply is the request lowercased with shortcut_id appended; item 13, type area and
        // user 5 give 13|area|5.
        assertEquals(add.toLowerCase() + "&shortcut_id=13|area|5", navigate(add));

        ShortcutInfo info = Phone.shortcut("13|area|5");
        assertEquals("Attic", info.getShortLabel().toString());
        // Before any status arrives the icon is the disarmed circle; after awaitServices it is
        // armed-alarm, so adding a shortcut also fetches its area's status.
        assertEquals(R.drawable.icon_status_disarmed_circle, info.getIcon().getResId());
        assertEquals(AreaActionActivity.class.getName(), info.getIntent().getComponent().getClassName());
        assertEquals(13, info.getIntent().getIntExtra("area_id", 0));

        Phone.awaitServices();
        info = Phone.shortcut("13|area|5");
        assertEquals(R.drawable.icon_status_armed_alarm_circle, info.getIcon().getResId());
        assertTrue(info.getIntent().getBooleanExtra("area_alarmed", false));
    }

    @Test
    public void addedSwitchAndPgmShortcutsOpenTheSwitchScreen() {
        navigate("https://m.portal.example/shortcut/add?type=switch&item_id=21&u=5&item_name=gate&icon=7&pgm_id=31");
        navigate("https://m.portal.example/shortcut/add?type=pgm&item_id=32&u=5&item_name=lights&icon=8&on=1&pgm_id=32");

        ShortcutInfo gate = Phone.shortcut("21|switch|5");
        // The item name is shown with a capital first letter, so gate becomes Gate.
        assertEquals("Gate", gate.getShortLabel().toString());
        // The icon follows the on state: the switch has no on flag and shows off, while the pgm
        // with on=1 shows on.
        assertEquals(R.drawable.icon_pgm_off, gate.getIcon().getResId());
        assertEquals(SwitchActionActivity.class.getName(), gate.getIntent().getComponent().getClassName());
        assertEquals(0, gate.getIntent().getIntExtra("widget_type", -1));
        ShortcutInfo lights = Phone.shortcut("32|pgm|5");
        assertEquals(R.drawable.icon_pgm_on, lights.getIcon().getResId());
        assertEquals(1, lights.getIntent().getIntExtra("widget_type", -1));
        assertEquals(32, lights.getIntent().getIntExtra("pgm_id", 0));
    }

    @Test
    public void shortcutAddBranches() {
        // With no item_name, or with an unknown type such as door, the reply carries shortcut_id=0
        // and no shortcut is made.
        assertEquals("https://m.portal.example/shortcut/add?type=area&item_id=11&u=5&shortcut_id=0",
                navigate("https://m.portal.example/shortcut/add?type=area&item_id=11&u=5"));
        assertEquals("https://m.portal.example/shortcut/add?type=door&item_id=11&u=5&item_name=x&shortcut_id=0",
                navigate("https://m.portal.example/shortcut/add?type=door&item_id=11&u=5&item_name=x"));
        assertTrue(ids().isEmpty());

        navigate("https://m.portal.example/shortcut/add?type=area&item_id=11&u=5&item_name=first");
        // Adding the same item again keeps the first shortcut: the reply still names 11|area|5,
        // but the label stays First.
        assertEquals("https://m.portal.example/shortcut/add?type=area&item_id=11&u=5&item_name=second&shortcut_id=11|area|5",
                navigate("https://m.portal.example/shortcut/add?type=area&item_id=11&u=5&item_name=second"));
        assertEquals("First", Phone.shortcut("11|area|5").getShortLabel().toString());
    }

    @Test
    public void removeAndUserDeleteTakeShortcutsAway() {
        navigate("https://m.portal.example/shortcut/add?type=area&item_id=11&u=5&item_name=a");
        navigate("https://m.portal.example/shortcut/add?type=area&item_id=12&u=5&item_name=b");
        navigate("https://m.portal.example/shortcut/add?type=area&item_id=16&u=6&item_name=c");

        // Remove takes the full shortcut id in its shortcut parameter.
        page.shouldOverrideUrlLoading(webView, "https://m.portal.example/shortcut/remove?shortcut=11|area|5");
        assertNull(Phone.shortcut("11|area|5"));

        // Deleting user 5 removes both of that user's shortcuts and leaves user 6's.
        page.shouldOverrideUrlLoading(webView, "https://m.portal.example/user/delete/5");
        assertEquals(List.of("16|area|6"), ids());
    }

    @Test
    public void syncRemovesShortcutsWhoseItemIsGone() {
        navigate("https://m.portal.example/shortcut/add?type=area&item_id=11&u=5&item_name=a");
        navigate("https://m.portal.example/shortcut/add?type=switch&item_id=21&u=5&item_name=b");
        Phone.awaitServices();
        // The area is taken out of the first system only after the adds have run, so the shortcut
        // already exists when its item goes.
        portal.systems.get(0).areas.remove(portal.area(11));

        // The sync runs against the changed portal data; only the switch, whose item is still
        // listed, is left.
        new ShortcutHelper(RuntimeEnvironment.getApplication()).syncShortcuts();
        Phone.awaitServices();
        assertEquals(List.of("21|switch|5"), ids());
    }
}
