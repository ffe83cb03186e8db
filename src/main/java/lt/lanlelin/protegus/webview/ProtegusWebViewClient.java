/*
 * Drives a WebView showing the mobile site and bridges it to native code. Navigation callbacks
 * rewrite desktop hosts to the mobile host and append marker query parameters. They also hand
 * Google sign-in, sign-out and shortcut URLs to native helpers. Error callbacks record a message
 * and set hasError, which onPageFinished checks before reporting a page as loaded. Each finished
 * page drops the live socket and asks the page for socket parameters. connectSocket then opens a
 * socket.io connection whose per-system events are pushed back into the page as JavaScript calls
 * on the UI thread.
 */
package lt.lanlelin.protegus.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Locale;

import lt.lanlelin.protegus.R;
import lt.lanlelin.protegus.UserPreferences;
import lt.lanlelin.protegus.ShortcutHelper;
import lt.lanlelin.protegus.activities.MainActivity;
import lt.lanlelin.protegus.fragments.MainActivityFragment;
import lt.lanlelin.protegus.objects.simplejsonobjects.ShortcutResult;
import lt.lanlelin.protegus.objects.simplejsonobjects.SocketParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtegusWebViewClient extends WebViewClient {
    private Context context;

    private WebEventListener listener;

    /**
     * Set by the error callbacks for lost connection, unresolved host and timeout. It is cleared
     * in onPageStarted for any URL except about:blank.
     */
    private boolean hasError = false;

    /**
     * Written by the socket's connect and disconnect events and by disconnectSocket. connectSocket
     * reads it to decide whether to call connect().
     */
    private boolean socketConnected = false;

    private boolean socketParamsReceived = false;
    private Socket socket;

    /**
     * Empty for a lost connection, otherwise text looked up in UserPreferences. It is only
     * overwritten by the next recognised error, never cleared on page start.
     */
    private String errorMessage = "";

    /**
     * startGoogleSignIn casts the listener to MainActivityFragment, so the listener must be one.
     */
    public interface WebEventListener {
        void onPageLoaded(String url);

        void onPageLoading(String url);

        void onErrorCode(int errorCode);
    }

    public void onConnectionChanged(boolean isOnline) {
    }

    public ProtegusWebViewClient(Context context, WebEventListener eventListener) {
        this.context = context;
        this.listener = eventListener;
    }

    /**
     * The injected script calls getSocketParams only if the page defines it as a function, and
     * passes the result to the jsi JavaScript interface. A page without that function produces no
     * call.
     */
    private void requestSocketParams(WebView view) {
        String urlJavascript = "javascript:(" +
                "function() { if (typeof getSocketParams !== 'undefined' && typeof getSocketParams === 'function') {" +
                "window.jsi.onSocketParamsGot(getSocketParams());" +
                "}" +
                "})()";
        view.loadUrl(urlJavascript);
    }

    /**
     * Requests email, an ID token and a server auth code for the same server client id. The
     * sign-in is started from the listener fragment with request code 100, so the result arrives
     * in that fragment's onActivityResult.
     */
    private void startGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getResources().getString(R.string.server_client_id))
                .requestServerAuthCode(context.getResources().getString(R.string.server_client_id))
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        ((MainActivityFragment) listener).startActivityForResult(signInIntent, 100);

    }

    /**
     * The sign-out task runs asynchronously; this method returns before it completes.
     */
    private void googleSignOut() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getResources().getString(R.string.server_client_id))
                .build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
        googleSignInClient.signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });
    }

    private boolean isGoogleLinked() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // These two calls come before the error check, so an error page also drops the old socket
        // and is asked for socket parameters.
        disconnectSocket();
        requestSocketParams(view);
        if (hasError) {
            return;
        }

        // Cookie sync and onPageLoaded happen only after a load with no recorded error.
        CookieSyncManager.getInstance().sync();
        listener.onPageLoaded(url);
    }

    @Override
    public void onPageStarted(final WebView webView, String url, Bitmap favicon) {
        String loweredUrl = url.toLowerCase(Locale.ENGLISH);
        if (loweredUrl.contains("https://app.example/")) {
            String newUrl = loweredUrl.replace("https://app.example/",
                    "https://m.app.example/");
            webView.stopLoading();
            webView.loadUrl(newUrl);
            return;
        }
        if (loweredUrl.contains("https://www.app.example/")) {
            String newUrl = loweredUrl.replace("https://www.app.example/", "https://m.app.example/");
            webView.stopLoading();
            webView.loadUrl(newUrl);
            return;
        }
        // An about:blank load neither clears hasError nor reports loading.
        if (!url.contentEquals("about:blank")) {
            hasError = false;
            listener.onPageLoading(url);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The base implementation forwards main-frame errors to the four-argument overload below,
        // so those errors are handled there as well.
        super.onReceivedError(view, request, error);

        if (error == null || error.getDescription() == null) {
            return;
        }

        // Errors on URLs outside the app.example and m.portal.example hosts are ignored. A null
        // request or URL goes on to the checks below.
        if (request != null && request.getUrl() != null &&
                !request.getUrl().toString().contains("app.example/") &&
                !request.getUrl().toString().contains("m.portal.example/")) {
            return;
        }

        if (error.getDescription().toString().contains("net::ERR_CACHE_MISS")) {
            return;
        }

        // Descriptions are matched by substring in this order. Any description not listed leaves
        // hasError, errorMessage and the listener untouched.
        if (error.getDescription().toString().contains("net::ERR_CONTENT_LENGTH_MISMATCH")) {
            // Not treated as a page error
        } else if (error.getDescription().toString().contains("net::ERR_SSL_PROTOCOL_ERROR")) {
            // Not treated as a page error
        } else if (error.getDescription().toString().contains("net::ERR_INTERNET_DISCONNECTED")) {
            errorMessage = "";
            hasError = true;
            listener.onErrorCode(error.getErrorCode());
        } else if (error.getDescription().toString().contains("net::ERR_NAME_NOT_RESOLVED")) {
            errorMessage = UserPreferences.getInstance().getPreference("mobileapp.errors.badHost");
            hasError = true;
            listener.onErrorCode(error.getErrorCode());
        } else if (error.getDescription().toString().contains("net::ERR_CONNECTION_TIMED_OUT")) {
            errorMessage = UserPreferences.getInstance().getPreference("mobileapp.errors.connectionTimedout");
            hasError = true;
            listener.onErrorCode(error.getErrorCode());
        }
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returning true means this method loaded a replacement URL or started sign-in itself;
        // returning false lets the WebView load the original URL.
        disconnectSocket();

        String loweredUrl = url.toLowerCase(Locale.ENGLISH);
        // For example, …/register is reloaded as …/register?device_type=android. That reload
        // contains the marker, so it is let through.
        if (loweredUrl.contains("/register") && !loweredUrl.contains("?device_type=android")) {
            webView.loadUrl(loweredUrl.concat("?device_type=android"));
            return true;
        }

        if (loweredUrl.contains("/login/google")) {
            this.startGoogleSignIn();
            return true;
        }

        if (loweredUrl.contains("/logout")) {
            this.googleSignOut();
            return false;
        }

        if (loweredUrl.contains("/user/delete/")) {
            this.googleSignOut();
            ShortcutHelper shortcutHelper = new ShortcutHelper(this.context);
            shortcutHelper.removeShortcutsForItem(loweredUrl);
            return false;
        }

        if (loweredUrl.contains("/profile/confirm-delete")) {
            this.googleSignOut();
            return false;
        }

        // The first pass creates the native shortcut and reloads with &shortcut_id= followed by
        // the new id, or 0 on failure. That reload contains shortcut_id=, so it is let through and
        // the shortcut is added only once.
        if (loweredUrl.contains("/shortcut/add")) {
            if (!loweredUrl.contains("shortcut_id=")) {
                ShortcutHelper shortcutHelper = new ShortcutHelper(this.context);
                ShortcutResult result = shortcutHelper.addShortcut(loweredUrl);
                if (result.isSuccess()) {
                    webView.loadUrl(loweredUrl.concat("&shortcut_id=" + result.getShortcutId()));
                } else {
                    webView.loadUrl(loweredUrl.concat("&shortcut_id=0"));
                }
                return true;
            }

            return false;
        }

        if (loweredUrl.contains("/shortcut/remove")) {
            ShortcutHelper shortcutHelper = new ShortcutHelper(this.context);
            shortcutHelper.removeShortcutFromUrl(loweredUrl);
            return false;
        }

        if (loweredUrl.contains("/shortcut/update")) {
            ShortcutHelper shortcutHelper = new ShortcutHelper(this.context);
            shortcutHelper.updateShortcut("", false, false, "", "", "", 0);
            return false;
        }

        // Appends google_linked=1 or 0, using & when a query already exists and ? otherwise. For
        // example, /profile/edit becomes /profile/edit?google_linked=1. A URL that already carries
        // google_linked loads unchanged.
        if (loweredUrl.contains("/profile/edit")) {
            if (isGoogleLinked()) {
                if (!loweredUrl.contains("google_linked")) {
                    webView.loadUrl(loweredUrl.concat(loweredUrl.contains("?") ? "&google_linked=1" : "?google_linked=1"));
                    return true;
                }
            } else {
                if (!loweredUrl.contains("google_linked")) {
                    webView.loadUrl(loweredUrl.concat(loweredUrl.contains("?") ? "&google_linked=0" : "?google_linked=0"));
                    return true;
                }
            }

            return false;
        }

        if (loweredUrl.contains("/unlink/google/completed")) {
            if (isGoogleLinked()) {
                this.googleSignOut();
            }
            return false;
        }

        return false;
    }

    public void setSocketParamsReceived(boolean socketParamsReceived) {
        this.socketParamsReceived = socketParamsReceived;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The socket field is replaced by the new socket, so a later disconnectSocket reaches only the
     * newest one.
     */
    public void connectSocket(final WebView webView, final SocketParams params) throws MalformedURLException, URISyntaxException {
        // Base URL without its trailing slash, followed by the socket port
        String url = "https://m.app.example/".substring(0, 21) + ":" + params.getPort();

        IO.Options options = new IO.Options();

        // The token is sent in the handshake query string as token= followed by the token.
        options.query = "token=" + params.getToken();

        socket = IO.socket(url, options);
        // socket.io runs this on its own event thread, not the UI thread. On connect, the options
        // go to the server as a JSON string in a client-options event.
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                socketConnected = true;
                socket.emit("client-options", new Gson().toJson(params.getOptions()));
            }
        });

        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                socketConnected = false;
            }
        });

        // Ids come from a systems array inside the options; for example, {"systems":[4,7]} gives 4
        // and 7. If the array is missing, or the options do not serialise to a JSON object, the
        // JSONException is swallowed and params.getSystemIds() is used.
        boolean shouldTryDefault = true;
        String jsonString = new Gson().toJson(params.getOptions());

        int[] systemIds = new int[0];

        try {
            JSONObject optionsJson = new JSONObject(jsonString);
            JSONArray systems = optionsJson.getJSONArray("systems");
            if (systems != null) {
                shouldTryDefault = false;
                systemIds = new int[systems.length()];
                for (int i = 0; i < systems.length(); i++) {
                    systemIds[i] = systems.getInt(i);
                }
            }
        } catch (JSONException ignored) {

        }

        if (shouldTryDefault) {
            systemIds = params.getSystemIds();
        }

        // Each id gets two listeners, auto-reload-channel:<id> and system-status-reload:<id>, so
        // ids 4 and 7 give four listeners. Each listener passes its event arguments to a page
        // function as a JSON array. A null list binds none.
        if (systemIds != null) {
            for (final int id : systemIds) {
                socket.on("auto-reload-channel:" + id, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        String jsonString = new Gson().toJson(objects);
                        runScript("showAreaStatusIcon", jsonString, webView);
                    }
                });

                socket.on("system-status-reload:" + id, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        String jsonString = new Gson().toJson(objects);
                        runScript("updateSystemStatus", jsonString, webView);
                    }
                });
            }
        }
        // Listeners are all bound before connecting, so events that arrive right after the
        // connection opens are handled.
        if (!socketConnected) {
            socket.connect();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (description == null) {
            return;
        }

        if (failingUrl != null && !failingUrl.contains("app.example/") &&
                !failingUrl.contains("m.portal.example/")) {
            return;
        }

        if (description.contains("net::ERR_CACHE_MISS")) {
            return;
        }

        if (description.contains("net::ERR_CONTENT_LENGTH_MISMATCH")) {
            view.loadUrl(failingUrl);
        } else if (description.contains("net::ERR_SSL_PROTOCOL_ERROR")) {
            view.loadUrl(failingUrl);
        } else if (description.contains("net::ERR_INTERNET_DISCONNECTED")) {
            errorMessage = "";
            hasError = true;
            listener.onErrorCode(errorCode);
        } else if (description.contains("net::ERR_NAME_NOT_RESOLVED")) {
            errorMessage = UserPreferences.getInstance().getPreference("mobileapp.errors.badHost");
            hasError = true;
            listener.onErrorCode(errorCode);
        } else if (description.contains("net::ERR_CONNECTION_TIMED_OUT")) {
            errorMessage = UserPreferences.getInstance().getPreference("mobileapp.errors.connectionTimedout");
            hasError = true;
            listener.onErrorCode(errorCode);
        }
    }

    /**
     * Passes the href of each .btn whose data-handlers is back to jsi.setBackButtonUrl, once per
     * match in document order. When there is no match, it passes 'close'.
     */
    public void updateBackButton(WebView webView) {
        webView.loadUrl("javascript: var elements = document.getElementsByClassName('btn'); \n" +
                "var found = false;\n" +
                "for (i = 0; i<elements.length; i++) {\n" +
                "if (elements[i].getAttribute('data-handlers')!=null && elements[i].getAttribute('data-handlers')=='back') {\n" +
                "window.jsi.setBackButtonUrl(elements[i].getAttribute('href'));\n" +
                "found = true;\n" +
                "}\n" +
                "}\n" +
                "if (!found) {\n" +
                "window.jsi.setBackButtonUrl('close');\n" +
                "}");
    }

    /**
     * Posts the call to the activity's UI thread because socket callbacks arrive on another
     * thread; context must be the MainActivity. For example, updateSystemStatus with [{"id":4}]
     * runs updateSystemStatus([{"id":4}]) in the page.
     */
    private void runScript(final String functionName, final String jsonString,
                           final WebView webView) {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String urlJavascript = "javascript:(" +
                        "function() { " + functionName + "(" + jsonString + ");" +
                        "})()";

                webView.loadUrl(urlJavascript);
            }
        });
    }

    /**
     * Closes the current socket, whether or not it has connected yet.
     */
    public void disconnectSocket() {
        // Clearing the flag here, rather than waiting for the disconnect event, lets the next
        // connectSocket call connect() at once.
        if (socket != null) {
            socketConnected = false;
            socket.disconnect();
        }
    }


    /**
     * Builds a javascript: URL that calls the named page function, skipping empty items. For
     * example, name f with args {"sa", "sb c"} loads javascript: f('a','b c');.
     */
    public void callJsFunction(WebView view, String name, String[] args) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("javascript: ").append(name).append("(");
        boolean first = true;
        for (String item : args) {
            if (!item.isEmpty()) {
                if (!first) {
                    stringBuilder.append(",");
                }

                // Only "s"-prefixed items are written, as quoted strings
                if (item.startsWith("s")) {
                    stringBuilder.append("'").append(escapeJsString(item.substring(1))).append("'");
                }

                first = false;
            }
        }
        stringBuilder.append(");");

        view.loadUrl(stringBuilder.toString());
    }

    private static String escapeJsString(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '_' || c == '-' || c == '.') {
                escaped.append(c);
            } else {
                escaped.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
            }
        }
        return escaped.toString();
    }
}
