package lt.lanlelin.protegus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import android.webkit.CookieManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lt.lanlelin.protegus.activities.SplashActivity;
import lt.lanlelin.protegus.standin.StandIn;
import lt.lanlelin.protegus.standin.State;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Plays the phone's part that Robolectric leaves to the test: starting services, waiting. */
public final class Phone {
    private Phone() {
    }

    /** A fresh stand-in portal, and the session cookie that its login page would set. */
    public static State signIn() throws Exception {
        // Each call loads the seed again, so tests do not share portal state.
        State state = StandIn.load("standin/seed.json");
        signInCookies(state);
        return state;
    }

    public static void signInCookies(State state) {
        // The same session cookie goes on both hosts, since signed-in pages are loaded from
        // either.
        CookieManager.getInstance().setCookie("https://m.app.example/", state.session);
        CookieManager.getInstance().setCookie("https://m.portal.example/", state.session);
    }

    public static void signOut() {
        // With a null callback, no result of the removal is reported.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** Starts SplashActivity as the launcher does and returns the intent it opens next. */
    public static Intent launch(Intent intent) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        final Activity activity = splash.get();
        // This is a one-element array so the lambda can keep what it found. getNextStartedActivity
        // consumes the intent, so once one is held it is not polled again.
        final Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Adds a shortcut as the portal page asks for it and waits for its status; returns it. */
    public static ShortcutInfo addShortcut(String query, String id) {
        Context context = RuntimeEnvironment.getApplication();
        // Callers pass ids ending in "|5", matching u=5 here, e.g. "11|area|5".
        new ShortcutHelper(context).addShortcut("https://m.portal.example/shortcut/add?u=5&item_name=x&" + query);
        awaitServices();
        return shortcut(id);
    }

    /** The launcher's dynamic shortcut with that id, or null. */
    public static ShortcutInfo shortcut(String id) {
        for (ShortcutInfo info : RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    /** Lets the main looper's clock run on, as delayed work waits for. */
    public static void passTime(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs every service that the app has started since the last call, each to its end before the
     * next: Robolectric's message queues and shortcut store lose work when services run side by side.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        // Each returned intent is taken off the queue. The loop also runs services that the ones
        // before it started, and ends only when the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                // Started service intents name their class, which is built directly here.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                // The deadline is wall clock, not looper time: the service's work goes on outside
                // this thread, and the test thread only polls every 5 ms for stopSelf.
                long end = System.currentTimeMillis() + 15000;
                while (!shadowOf(service).isStoppedBySelf()) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError(type.getSimpleName() + " did not finish");
                    }
                    Thread.sleep(5);
                }
            } catch (ClassNotFoundException | InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs started services and the main looper until every service has finished its work. */
    public static void awaitServices() {
        // Peeking leaves the intent queued for runStartedServices to take.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
    }

    /** Runs started services and the main looper until the condition holds, for up to 15 s. */
    public static void await(BooleanSupplier condition) {
        // Waits up to 15 s of wall time, sleeping 20 ms a round so background threads can post
        // their results to the main looper.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                // What the last idle delivered may start more work: the condition must still hold.
                ShadowLooper.idleMainLooper();
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
