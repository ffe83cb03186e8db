/*
 * Holds app-wide state for the process: the running Application object, kept in a static field so
 * other code can reach it, and four boolean flags kept in plain fields with no synchronization.
 */
package lt.lanlelin.protegus;

public class AppContext extends android.app.Application {
    private static AppContext instance;
    private boolean ready;
    private boolean pendingUpdate = false;
    private boolean loggedIn = false;
    private boolean sessionActive = false;

    /**
     * Returns null until the platform has run onCreate on this application.
     */
    public static AppContext getInstance() {
        return instance;

    }

    public boolean getReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean getPendingUpdate() {
        return pendingUpdate;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void setLoggedIn(boolean status) {
        loggedIn = status;
    }

    public boolean getLoggedIn() {
        return loggedIn;
    }

    public void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }
}
