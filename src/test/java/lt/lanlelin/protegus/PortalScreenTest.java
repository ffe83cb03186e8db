/*
 * Tests MainActivity's portal screen by playing the page's side directly. setUp builds the
 * activity and takes the WebViewClient and the "jsi" JavaScript interface from its WebView through
 * Robolectric shadows. The tests call their callbacks the way a loaded page would: page start and
 * finish, load errors, URL overrides, back-button and socket calls. Results are read from the URLs
 * recorded for the WebView, from toasts, views, started activities and DownloadManager requests,
 * and from the portal State, which counts requests and device ids. After each jsi call the main
 * looper is idled before its effect is checked.
 */
package lt.lanlelin.protegus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import io.socket.client.Manager;
import io.socket.client.Socket;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import lt.lanlelin.protegus.activities.MainActivity;
import lt.lanlelin.protegus.fragments.MainActivityFragment;
import lt.lanlelin.protegus.services.IntentServiceSetAreaStatus;
import lt.lanlelin.protegus.standin.StandIn;
import lt.lanlelin.protegus.standin.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 to 7: the portal screen, with the test playing the page's part. */
@RunWith(AppTestRunner.class)
public class PortalScreenTest {
    /**
     * The page the screen loads by default; several branches are expected to reload it.
     */
    private static final String HOME = "https://m.portal.example/?android_app=1";

    private State portal;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient page;
    private MainActivityFragment.JavaScriptInterface jsi;

    @Before
    public void setUp() throws Exception {
        portal = Phone.signIn();
        // A real WebView allows CookieSyncManager.getInstance() once it exists; Robolectric's does not.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        // An empty Intent builds the screen as a plain start, with no link path.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        page = shadowOf(webView).getWebViewClient();
        jsi = (MainActivityFragment.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("jsi");
    }

    /**
     * A page load as the WebView would report it: a start and then a finish for the same URL.
     */
    private void finish(String url) {
        page.onPageStarted(webView, url, null);
        page.onPageFinished(webView, url);
    }

    private List<String> loaded() {
        return RecordingWebView.loaded(webView);
    }

    private String lastLoaded() {
        // Throws when nothing has been recorded yet, since index -1 is out of range.
        return loaded().get(loaded().size() - 1);
    }

    /**
     * Reports a main-frame failure, always with ERROR_HOST_LOOKUP. The screen's reaction differs
     * with the description and the URL, which is what the tests vary.
     */
    private void fail(final String url, final String description) {
        page.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return description; }
        });
    }

    private static String toastText() {
        // Reads the text from the toast's own view, from its R.id.text TextView.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void firstSignedInPageStartsTheSessionAndNotAuthenticatedEndsIt() {
        // With the registration id cleared, the first signed-in page also sends the token, which
        // shows as the update-token request below.
        UserPreferences.getInstance().setDeviceRegistrationId("");
        // The first finished page with the session cookie registers the device, sets the logged-in
        // flag and starts the translation, switch icon, shortcut sync and token requests.
        finish(HOME);
        Phone.awaitServices();
        assertEquals(1, portal.deviceIds.size());
        assertTrue(portal.requests.containsAll(List.of("/api/get-translation", "/api/get-switch-icons",
                "/api/sync-shortcuts", "/api/notifications/update-token")));
        assertTrue(AppContext.getInstance().getLoggedIn());

        // A notAuthenticated cookie on the portal host ends the session at the next finished page,
        // with no service run needed.
        CookieManager.getInstance().setCookie("https://m.portal.example/", "notAuthenticated=1");
        finish("https://m.portal.example/login");
        assertFalse(AppContext.getInstance().getLoggedIn());

        CookieManager.getInstance().removeAllCookies(null);
        // The session cookie on the app host alone is enough for the next page to register again,
        // so a second device id is recorded.
        CookieManager.getInstance().setCookie("https://m.app.example/", portal.session);
        finish("https://m.portal.example/systems");
        Phone.awaitServices();
        assertEquals(2, portal.deviceIds.size());
        assertTrue(AppContext.getInstance().getLoggedIn());
    }

    @Test
    public void loadErrorsShowTheirTextAndRetryReloads() {
        page.onPageStarted(webView, HOME, null);
        // A disconnected error shows the error layout with the noConnection text and hides the
        // contact email. A host that cannot be resolved switches to the badHost text and shows the
        // contact email.
        fail(HOME, "net::ERR_INTERNET_DISCONNECTED");
        View error = activity.findViewById(R.id.error_layout);
        TextView text = activity.findViewById(R.id.error_tv);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(UserPreferences.getInstance().getPreference("mobileapp.errors.noConnection"), text.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.contact_email).getVisibility());

        fail(HOME, "net::ERR_NAME_NOT_RESOLVED");
        assertEquals(UserPreferences.getInstance().getPreference("mobileapp.errors.badHost"), text.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contact_email).getVisibility());

        // Retry reloads HOME while a network is up. With no active network it only toasts the
        // noConnection text.
        activity.findViewById(R.id.error_ib).performClick();
        assertEquals(HOME, lastLoaded());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.error_ib).performClick();
        assertEquals(UserPreferences.getInstance().getPreference("mobileapp.errors.noConnection"), toastText());
    }

    @Test
    public void ignoredErrorsLeaveThePageShown() {
        // Cache-miss and content-length errors on the page, and an error for a script on another
        // host, all leave the error layout hidden.
        fail(HOME, "net::ERR_CACHE_MISS");
        fail(HOME, "net::ERR_CONTENT_LENGTH_MISMATCH");
        fail("https://cdn.example/lib.js", "net::ERR_INTERNET_DISCONNECTED");
        assertEquals(View.GONE, activity.findViewById(R.id.error_layout).getVisibility());
    }

    @Test
    public void backKeyFollowsThePagesBackButton() {
        // Back first loads script that asks the page for its target through
        // window.jsi.setBackButtonUrl; the page's answer then decides what happens.
        activity.onBackPressed();
        assertTrue(lastLoaded().contains("window.jsi.setBackButtonUrl"));

        jsi.setBackButtonUrl("https://m.portal.example/systems");
        ShadowLooper.idleMainLooper();
        assertEquals("https://m.portal.example/systems", lastLoaded());

        // A "#func:" value is turned into a script call, so "#func:closeDialog;sa,sb" loads
        // javascript: closeDialog('a','b');.
        jsi.setBackButtonUrl("#func:closeDialog;sa,sb");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript: closeDialog('a','b');", lastLoaded());

        // A first "close" only toasts clickToExit. A second one starts the activity again with
        // EXIT set to true, and delivering that intent finishes the screen.
        jsi.setBackButtonUrl("close");
        ShadowLooper.idleMainLooper();
        assertEquals(UserPreferences.getInstance().getPreference("mobileapp.titles.clickToExit"), toastText());
        jsi.setBackButtonUrl("close");
        ShadowLooper.idleMainLooper();
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        controller.newIntent(exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backButtonBranches() throws InterruptedException {
        int before = loaded().size();
        // This value loads nothing, so the number of recorded URLs does not change.
        jsi.setBackButtonUrl("#func:refresh");
        ShadowLooper.idleMainLooper();
        assertEquals(before, loaded().size());

        jsi.setBackButtonUrl("close");
        ShadowLooper.idleMainLooper();
        // Waiting past back_timeout_milliseconds makes the second "close" count as a first one
        // again, so no exit intent is started.
        Thread.sleep(activity.getResources().getInteger(R.integer.back_timeout_milliseconds) + 100);
        jsi.setBackButtonUrl("close");
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadIsNamedFromTheLinkAndCarriesTheCookie() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file title joins the link's date and n parameters with an underscore. n loses its
        // leading zeros, so 0042 becomes 42, and the title ends in .pdf.
        String url = "https://m.app.example/invoice/get?date=20261201&n=0042";
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 100);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = manager.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals("20261201_42.pdf", request.getTitle().toString());
        // The session cookie goes onto the request as a Cookie header, so the download is fetched
        // with the same session as the page.
        assertTrue(request.getRequestHeaders().contains(new Pair<>("Cookie", portal.session)));
        assertEquals(UserPreferences.getInstance().getPreference("general.download.started"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutStoragePermissionAsksForIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission the screen asks for it and queues no download.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://m.app.example/a?date=1&n=2", "agent", "", "application/pdf", 100);

        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(manager).getRequestCount());
    }

    @Test
    public void googleSignInResultLoadsTheCheckPage() {
        // True means the WebView does not load the Google login URL itself; the screen starts
        // Google sign-in instead.
        assertTrue(page.shouldOverrideUrlLoading(webView, "https://m.portal.example/login/google"));
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());

        Intent account = new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "idt").putExtra(GoogleSignIn.EXTRA_AUTH_CODE, "code");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, account);
        // An OK result carrying an id token and an auth code loads the check page with both as the
        // id_token and ac parameters.
        assertEquals("https://m.portal.example/check/google?id_token=idt&ac=code", lastLoaded());

        // After a completed sign-in, profile edit is rewritten with google_linked=1.
        assertTrue(page.shouldOverrideUrlLoading(webView, "https://m.portal.example/profile/edit"));
        assertEquals("https://m.portal.example/profile/edit?google_linked=1", lastLoaded());
    }

    @Test
    public void accountLinkBranches() {
        page.shouldOverrideUrlLoading(webView, "https://m.portal.example/login/google");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled sign-in goes back to HOME.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(HOME, lastLoaded());

        for (String signOut : new String[] {"/logout", "/user/delete/5", "/profile/confirm-delete", "/unlink/google/completed"}) {
            // An account is obtained from an intent before each path. Each path must then load as
            // is, with false returned, and leave no last signed-in account.
            GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "idt"));
            assertFalse(page.shouldOverrideUrlLoading(webView, "https://m.portal.example" + signOut));
            assertNull(signOut, GoogleSignIn.getLastSignedInAccount(activity));
        }
        assertTrue(page.shouldOverrideUrlLoading(webView, "https://m.portal.example/profile/edit"));
        assertEquals("https://m.portal.example/profile/edit?google_linked=0", lastLoaded());
        // A URL that already carries google_linked is let through, so the rewrite does not repeat.
        assertFalse(page.shouldOverrideUrlLoading(webView, "https://m.portal.example/profile/edit?google_linked=0"));

        assertTrue(page.shouldOverrideUrlLoading(webView, "https://m.portal.example/register"));
        assertEquals("https://m.portal.example/register?device_type=android", lastLoaded());

        // Pages starting on the bare or www app host are reloaded on the m. host with the path
        // lower-cased, so /Systems becomes /systems.
        page.onPageStarted(webView, "https://app.example/Systems", null);
        assertEquals("https://m.app.example/systems", lastLoaded());
        page.onPageStarted(webView, "https://www.app.example/systems", null);
        assertEquals("https://m.app.example/systems", lastLoaded());
    }

    private String socketParams(int port, int systemId) {
        // The JSON the page passes to onSocketParamsGot: the port to connect to, the portal's
        // socket token, and one system id given in both places.
        return "{\"port\":" + port + ",\"token\":\"" + portal.socketToken
                + "\",\"systemId\":[" + systemId + "],\"clientOptions\":{\"systems\":[" + systemId + "]}}";
    }

    @Test
    public void liveAreaStatusReachesThePageUntilThePageFinishes() throws Exception {
        // A port that takes the connection and never answers keeps the first socket connecting.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The accept timeout makes a socket that never connects fail the test instead of
            // hanging it.
            silent.setSoTimeout(15000);
            jsi.onSocketParamsGot(socketParams(silent.getLocalPort(), 2));
            // The client's private socket field is read so its listeners can be watched after the
            // page finishes.
            Socket connecting = ReflectionHelpers.getField(page, "socket");
            try (java.net.Socket held = silent.accept()) {
                finish(HOME);
                // Finishing the page must remove the packet listeners from that socket even though
                // it never finished connecting.
                Phone.await(() -> !connecting.io().hasListeners(Manager.EVENT_PACKET));
            }
        }

        // The second connection goes to the portal's socket port; the wait ends once
        // StandIn.listeners(1) reports one listener.
        jsi.onSocketParamsGot(socketParams(StandIn.SOCKET_PORT, 1));
        Phone.await(() -> StandIn.listeners(1) == 1);

        Intent arm = new Intent(activity, IntentServiceSetAreaStatus.class)
                .putExtra("item_id", 11).putExtra("area_pin", "1234").putExtra("icon_number", "2");
        // Arming area 11 through the service must reach the page as two script calls,
        // showAreaStatusIcon then updateSystemStatus, and set the first area of the first system
        // to status 2.
        activity.startService(arm);
        Phone.await(() -> loaded().stream().anyMatch(url -> url.contains("showAreaStatusIcon(")));
        Phone.await(() -> loaded().stream().anyMatch(url -> url.contains("updateSystemStatus(")));
        assertEquals(2, portal.systems.get(0).areas.get(0).status);

        // A finished page drops the live connection, so the listener count falls back to 0.
        finish(HOME);
        Phone.await(() -> StandIn.listeners(1) == 0);
    }
}
