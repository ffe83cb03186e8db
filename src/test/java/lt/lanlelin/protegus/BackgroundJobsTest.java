/*
 * Runs the app's job-intent services against the portal State and checks both sides of each
 * exchange. On the portal side it reads what the State recorded: push tokens, device ids and tags,
 * and request paths. On the app side it reads what was stored in UserPreferences, AppContext and
 * the files directory. Each test enqueues work and then calls Phone.awaitServices, which runs the
 * started services one at a time until none is left. setUp loads a new State and resets the
 * registration ids, the sent flag and the logged-in flag.
 */
package lt.lanlelin.protegus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import lt.lanlelin.protegus.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus.services.IntentServiceGetTranslation;
import lt.lanlelin.protegus.services.IntentServiceSetId;
import lt.lanlelin.protegus.services.ServiceInstanceIDListen;
import lt.lanlelin.protegus.standin.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 14 to 17: the background services that talk to the portal's API. */
@RunWith(AppTestRunner.class)
public class BackgroundJobsTest {
    private Context context;
    private State portal;
    private UserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        portal = Phone.signIn();
        prefs = UserPreferences.getInstance();
        // Reset so each test starts with no stored token, nothing marked as sent, and the app not
        // logged in.
        prefs.setDeviceRegistrationId("");
        prefs.setOldDeviceRegistrationId("");
        prefs.setGcmTokenSent(false);
        AppContext.getInstance().setLoggedIn(false);
    }

    private static Intent action(Context context, String action) {
        // Every GCM job goes to the same service class; only the action string picks what it does.
        return new Intent(context, IntentServiceGCMRegistration.class).setAction(action);
    }

    @Test
    public void registeringWhenReadyStoresTheTokenAndSendsIt() {
        AppContext.getInstance().setReady(true);
        // With the app ready, registering also sends the token. The new token is stored and marked
        // sent, and the State records the pair as new token then old id.
        IntentServiceGCMRegistration.enqueueWork(action(context, "action_register_to_gcm_and_send_token"), context);
        Phone.awaitServices();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs.getDeviceRegistrationId());
        assertTrue(prefs.isGcmTokenSent());
        assertArrayEquals(new String[] {token, ""}, portal.pushTokens.get(0));
    }

    @Test
    public void registeringBeforeReadyOnlyStoresTheToken() {
        // Before the app is ready the same job stores the token but sends nothing, so the sent
        // flag stays false and the State records no tokens.
        AppContext.getInstance().setReady(false);
        IntentServiceGCMRegistration.enqueueWork(action(context, "action_register_to_gcm"), context);
        Phone.awaitServices();

        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getDeviceRegistrationId());
        assertFalse(prefs.isGcmTokenSent());
        assertTrue(portal.pushTokens.isEmpty());
    }

    @Test
    public void sendTokenSendsTheStoredIdsAndMarksThemSent() {
        prefs.setDeviceRegistrationId("token-new");
        prefs.setOldDeviceRegistrationId("token-old");
        IntentServiceGCMRegistration.enqueueWork(action(context, "action_send_token"), context);
        Phone.awaitServices();

        // The stored ids are sent in the order new, old, which is the order the State keeps them
        // in.
        assertArrayEquals(new String[] {"token-new", "token-old"}, portal.pushTokens.get(0));
        assertTrue(prefs.isGcmTokenSent());
    }

    @Test
    public void tokenRefreshReRegistersOnlyARegisteredDevice() {
        AppContext.getInstance().setReady(true);
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        // With no stored registration id, a token refresh starts no service, so nothing is queued
        // for Phone to run.
        Robolectric.buildService(ServiceInstanceIDListen.class, refresh).create().startCommand(0, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        prefs.setDeviceRegistrationId("token-old");
        // Once an id is stored, the refresh starts registration, which sends the fresh token with
        // the stored one as the old id and then stores the fresh token.
        Robolectric.buildService(ServiceInstanceIDListen.class, refresh).create().startCommand(0, 1);
        Phone.awaitServices();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertArrayEquals(new String[] {token, "token-old"}, portal.pushTokens.get(0));
        assertEquals(token, prefs.getDeviceRegistrationId());
    }

    @Test
    public void translationsReplaceTheEnglishDefaults() {
        // Every key the portal translates is first set to "English", so each later match can only
        // come from a value the service wrote.
        for (String key : portal.translations.keySet()) {
            prefs.putPreference(key, "English");
        }
        IntentServiceGetTranslation.enqueueWork(new Intent(context, IntentServiceGetTranslation.class), context);
        Phone.awaitServices();

        // The count guards the loop below: with an empty translations map it would pass having
        // checked nothing.
        assertEquals(23, portal.translations.size());
        for (String key : portal.translations.keySet()) {
            assertEquals(portal.translations.get(key), prefs.getPreference(key));
        }
    }

    @Test
    public void acceptedDeviceIdLogsIn() {
        IntentServiceSetId.enqueueWork(context, new Intent(context, IntentServiceSetId.class));
        Phone.awaitServices();

        // The id sent is the device's ANDROID_ID, with exactly these two tags; once the id is
        // accepted the app counts as logged in.
        assertEquals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), portal.deviceIds.get(0));
        assertEquals(Arrays.asList("shortcuts_supported:yes", "device_type:android"), portal.deviceTags.get(0));
        assertTrue(AppContext.getInstance().getLoggedIn());
    }

    @Test
    public void switchIconsDownloadOnlyWhatIsMissing() {
        IntentServiceGetSwitchIcons.enqueueWork(new Intent(context, IntentServiceGetSwitchIcons.class), context);
        Phone.awaitServices();

        File icons = new File(context.getFilesDir(), "switch_icons");
        for (int number : portal.icons) {
            // Each icon number must get a non-empty on and off PNG under
            // files/switch_icons/<number>/.
            assertTrue(new File(icons, number + "/on/icon.png").length() > 0);
            assertTrue(new File(icons, number + "/off/icon.png").length() > 0);
        }
        File on7 = new File(icons, "7/on/icon.png");
        long written = on7.lastModified();
        // Setting one file's mtime back a minute marks it. A second run that rewrote the file
        // would move the mtime forward again, so finding exactly written - 60000 shows that icons
        // already on disk are skipped.
        assertTrue(on7.setLastModified(written - 60000));

        IntentServiceGetSwitchIcons.enqueueWork(new Intent(context, IntentServiceGetSwitchIcons.class), context);
        Phone.awaitServices();
        assertEquals(written - 60000, on7.lastModified());
    }

    @Test
    public void signedOutRequestsReachThePortalAndGetItsSignedOutAnswer() {
        // With no cookies, both services still send their requests, as the two recorded paths
        // show. The signed-out answer leaves no device id recorded, the app logged out and the
        // token unsent.
        CookieManager.getInstance().removeAllCookies(null);
        IntentServiceSetId.enqueueWork(context, new Intent(context, IntentServiceSetId.class));
        prefs.setDeviceRegistrationId("token-new");
        IntentServiceGCMRegistration.enqueueWork(action(context, "action_send_token"), context);
        Phone.awaitServices();

        assertTrue(portal.deviceIds.isEmpty());
        assertFalse(AppContext.getInstance().getLoggedIn());
        assertFalse(prefs.isGcmTokenSent());
        assertEquals(new HashSet<>(Arrays.asList("/api/set-id", "/api/notifications/update-token")), new HashSet<>(portal.requests));
    }

    @Test
    public void serverErrorStatusChangesNothing() {
        // Every response gets status 500. Both requests are made and counted, yet neither logs the
        // app in nor overwrites the English preference.
        portal.failWithStatus = 500;
        for (String key : portal.translations.keySet()) {
            prefs.putPreference(key, "English");
        }
        IntentServiceSetId.enqueueWork(context, new Intent(context, IntentServiceSetId.class));
        IntentServiceGetTranslation.enqueueWork(new Intent(context, IntentServiceGetTranslation.class), context);
        Phone.awaitServices();

        assertFalse(AppContext.getInstance().getLoggedIn());
        assertEquals("English", prefs.getPreference("mobileapp.buttons.logIn"));
        assertEquals(2, portal.requests.size());
    }
}
