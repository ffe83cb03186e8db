/*
 * Checks where a launch ends up. Phone.launch starts SplashActivity with the given intent and
 * returns the intent it starts next, and MainActivity built from that intent must hand its WebView
 * the expected page URL.
 */
package lt.lanlelin.protegus;

import static org.junit.Assert.assertEquals;


import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import lt.lanlelin.protegus.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartEndsInMainActivityWithPortalPage() {
        // A launcher start leads to MainActivity, whose first page is the portal home with
        // android_app=1 added.
        Intent next = Phone.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.web_view);
        assertEquals("https://m.portal.example/?android_app=1", RecordingWebView.lastPage(webView));
    }

    @Test
    public void launchLinkPathReachesThePortalFragment() {
        // A view link on the alarmportal scheme keeps its host and path but is opened over https.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("alarmportal://m.portal.example/some/path"));
        Intent next = Phone.launch(link);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.web_view);
        assertEquals("https://m.portal.example/some/path", RecordingWebView.lastPage(webView));
    }

    @Test
    public void pinnedDrawablesKeepTheirFirstIds() {
        // The generated ids are pinned to fixed values, so any resource change that renumbers
        // these two drawables fails here.
        assertEquals(2131165356, R.drawable.toast_logo);
        assertEquals(2131165352, R.drawable.shortcut_default);
    }
}
