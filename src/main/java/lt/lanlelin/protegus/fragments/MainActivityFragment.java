/*
 * Hosts the app's web portal in a WebView inside a retained fragment, and reacts to the page-load
 * events that ProtegusWebViewClient reports through WebEventListener. bindViews runs from
 * onCreateView and fills the view fields. onViewCreated then uses those fields to install the
 * client, the JavaScript settings, a download handler that hands files to DownloadManager, and the
 * "jsi" bridge. On the first finished load, or when a session appears later, onPageLoaded marks
 * the session active and queues background work for the push token, translations, device id,
 * switch icons and shortcuts. The page sets backButtonUrl through the bridge, and handleBackButton
 * turns it into a URL load, a JavaScript call or a two-press exit.
 */
package lt.lanlelin.protegus.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.lanlelin.protegus.AppContext;
import lt.lanlelin.protegus.R;
import lt.lanlelin.protegus.ShortcutHelper;
import lt.lanlelin.protegus.UserPreferences;
import lt.lanlelin.protegus.activities.MainActivity;
import lt.lanlelin.protegus.objects.simplejsonobjects.SocketParams;
import lt.lanlelin.protegus.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus.services.IntentServiceGetTranslation;
import lt.lanlelin.protegus.services.IntentServiceSetId;
import lt.lanlelin.protegus.support.NetworkUtils;
import lt.lanlelin.protegus.webview.ProtegusWebViewClient;

/** Fragmentas su {@link WebView} komponentu. */
public class MainActivityFragment extends Fragment implements ProtegusWebViewClient.WebEventListener {

    /**WebView komponentas programeles */
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private TextView errorTextView;
    private TextView contactEmailView;

    /**
     * Replaced on every onViewCreated, after the previous instance's socket is disconnected; it
     * stays null until the first view exists, which is why the lifecycle methods check it.
     */
    private ProtegusWebViewClient webClient;
    /**
     * Last URL that started loading, other than about:blank; the retry button reloads it after
     * onErrorCode has swapped the page for about:blank.
     */
    private String currentUrl;
    /**
     * Back target sent by the page through the bridge; onPageLoaded clears it on every finished
     * load, so a target from the previous page is never reused.
     */
    private String backButtonUrl = null;
    /**
     * True until the first onPageLoaded; it decides whether onPageLoading shows the progress bar
     * and which branch onPageLoaded takes, and because the instance is retained it stays false
     * across configuration changes.
     */
    private boolean firstLoad = true;
    /**
     * Together with lastBackPress this tracks the first press of a "close" back action; any
     * navigation through loadPath or another back target resets it.
     */
    private boolean exitPending = false;
    private Date lastBackPress = null;

    /**
     * Check if user is still authenticated
     * @return True if user doesn't have cookie indicating that he is NOT authenticated
     */
    private boolean isAuthenticated() {
        // A null cookie counts as authenticated; only the presence of the marker text counts as
        // logged out, e.g. "a=1; notAuthenticated=1" makes this false.
        String cookie = CookieManager.getInstance().getCookie("https://m.portal.example/");
        boolean notAuthenticated = cookie != null && cookie.contains("notAuthenticated");
        // Logging out in AppContext happens here as a side effect, so every call to this check can
        // flip the session and login flags to false.
        if (notAuthenticated && AppContext.getInstance().getLoggedIn()) {
            AppContext.getInstance().setSessionActive(false);
            AppContext.getInstance().setLoggedIn(false);
            NetworkUtils.debugLog(false, "MainActivityFragment", "logged out");
        }
        return !notAuthenticated;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the one this fragment treats as a Google sign-in result; other codes
        // are only passed to super.
        if (requestCode == 100) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.debugLog(false, "MainActivityFragment", "onCreate");
        // Retaining the instance keeps fields such as firstLoad and webClient across configuration
        // changes, while the views are rebuilt through onCreateView and onViewCreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NetworkUtils.debugLog(false, "MainActivityFragment", "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // The view fields must be set here, because onViewCreated runs next and uses webView
        // straight away.
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webClient != null) {
            webClient.disconnectSocket();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webClient != null) {
            // Tells the page to hold back its preloader while the fragment is paused; onResume
            // sends the matching unset call.
            webClient.callJsFunction(webView, "setSuppressPreloader", new String[0]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webClient != null) {
            webClient.callJsFunction(webView, "unsetSuppressPreloader", new String[0]);
        }
    }

    /**
     * Get context of the MainActivity or application if there is no activity
     * @return Context
     */
    private Context getSafeContext() {
        // Falls back from the activity to the fragment's context to the application singleton, so
        // the result is non-null whenever AppContext has an instance.
        Context context = getActivity();
        if (context == null) {
            context = getContext();
        }
        if (context == null) {
            context = AppContext.getInstance();
        }
        return context;
    }

    /** Paleisti įrenginio ID nustatymo servisą, jei ID dar neišsiųstas. */
    private void sendDeviceId() {
        // Skips the work when preferences exist and AppContext already reports a logged-in user;
        // otherwise the device id service is queued.
        if (UserPreferences.getInstance() != null && AppContext.getInstance().getLoggedIn()) {
            log("Irenginio ID jau issiustas, todel nieko nebus daroma.");
            return;
        }
        Context context = getSafeContext();
        if (context != null) {
            IntentServiceSetId.enqueueWork(context, new Intent(context, IntentServiceSetId.class));
        }
    }

    private void sendToken() {
        Context context = getSafeContext();
        if (context != null) {
            Intent intent = new Intent(context, IntentServiceGCMRegistration.class);
            // This action asks the service only to send an existing token, whereas checkGcmToken
            // uses a register-and-send action when none is stored.
            intent.setAction("action_send_token");
            IntentServiceGCMRegistration.enqueueWork(intent, context);
        }
    }

    private void startSessionTracking() {
        Context context = getSafeContext();
        if (context != null) {
            // Its only effect here is a shortcut sync through ShortcutHelper.
            new ShortcutHelper(context).syncShortcuts();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NetworkUtils.debugLog(false, "MainActivityFragment", "onViewCreated");
        //-- Nustatyti naršyklės užkrovimo, neužkrovimo, klaidos sekėjus.
        if (webClient != null) {
            // The retained fragment can get a new view while an old client still holds a socket,
            // so that socket is closed before the client is replaced.
            webClient.disconnectSocket();
        }
        // Passing this as the listener is what routes onPageLoading, onPageLoaded and onErrorCode
        // back to the fragment.
        webClient = new ProtegusWebViewClient(getContext(), this);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new WebChromeClient());
        //-- Įjungti JavaScript palaikymą WebView komponente.
        WebSettings webSetings = webView.getSettings();
        // JavaScript is required for the jsi bridge and for callJsFunction; the user agent set
        // next is built from a string resource that takes the default agent and the device
        // language.
        webSetings.setJavaScriptEnabled(true);
        //-- Nustatyti naršyklės agentą.
        webSetings.setUserAgentString(
                getString(
                        R.string.f_ma_user_agent,
                        webView.getSettings().getUserAgentString(),
                        Locale.getDefault().getLanguage()
                )
        );

        webView.setDownloadListener(new DownloadListener() {
            /** Apie Download Manager Patiektą pranešimą aplikacijai.
             *
             */
            BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Unregisters on the first download-complete broadcast it receives, then shows
                    // the localized "finished" text; it is registered again in onDownloadStart
                    // before each enqueue.
                    getContext().unregisterReceiver(this);
                    Toast.makeText(getContext().getApplicationContext(), UserPreferences.getInstance().getPreference("general.download.finished"), Toast.LENGTH_SHORT).show();
                }
            };

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // get write file permission on android 6+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getContext().getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // request write file permission
                    requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    // Without the storage permission, only the permission request (code 1) is made
                    // and the download is not queued on this pass.
                    return;
                }

                // The file name is built from URL query values: "date=123&n=0045" gives
                // "123_45.pdf", since leading zeros of n are dropped by the pattern.
                Pattern patternDate = Pattern.compile("date=(\\d+)");
                Matcher matcherDate = patternDate.matcher(url);
                String filename = "";
                if (matcherDate.find())
                {
                    filename = matcherDate.group(1) + "_";
                }
                Pattern patternN = Pattern.compile("n=0*(\\d+)");
                Matcher matcherN = patternN.matcher(url);
                // With only a date match the name stays "123_" with no extension, and with only an
                // n match it is "45.pdf"; either way it is non-empty, so the guess below is
                // skipped.
                if (matcherN.find())
                {
                    filename += matcherN.group(1) + ".pdf";
                }
                // Spaces are encoded only for the request URL; the patterns above already ran on
                // the raw string.
                url = url.replace(" ", "%20");
                if (filename.equals("")) {
                    // When neither value is found, the name comes from the URL,
                    // Content-Disposition and MIME type.
                    filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                //------------------------COOKIE!!------------------------
                String cookie = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("Cookie", cookie);
                //------------------------COOKIE!!------------------------
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(UserPreferences.getInstance().getPreference("general.download.started"));
                request.setTitle(filename);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file goes to the public Downloads folder under the built name, with a
                // notification shown during and after the download.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                // The receiver is registered and the request queued only when the service exists;
                // the "started" toast below shows either way.
                if (dm != null) {
                    getContext().registerReceiver(downloadReceiver, new IntentFilter(
                            DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    dm.enqueue(request);
                }
                Toast.makeText(getContext().getApplicationContext(), UserPreferences.getInstance().getPreference("general.download.started"), Toast.LENGTH_SHORT).show();
            }
        });
        // The page reaches the inner JavaScriptInterface under the name "jsi".
        webView.addJavascriptInterface(new JavaScriptInterface(), "jsi");
    }

    private void fetchSwitchIcons() {
        Context context = getSafeContext();
        if (context != null) {
            Intent intent = new Intent(context, IntentServiceGetSwitchIcons.class);
            IntentServiceGetSwitchIcons.enqueueWork(intent, context);
        }
    }

    private void fetchTranslations() {
        Context context = getSafeContext();
        if (context == null) {
            log("Nera galimybes gauti vertimu, kadangi kontekstas nerastas.");
            return;
        }
        Intent intent = new Intent(context, IntentServiceGetTranslation.class);
        IntentServiceGetTranslation.enqueueWork(intent, context);
    }

    /** Metodas, kuris iškviečiams, kai puslapio užkrovimas naršyklėje pradeda. */
    @Override
    public void onPageLoading(String url) {
        NetworkUtils.debugLog(false, "MainActivityFragment", "onStarted()");
        //-- Rodyti progreso juostą, kai puslapis pirmą kartą pradedamas užkrauti naršyklėje.
        if (firstLoad) {
            progressBar.setVisibility(View.VISIBLE);
        }
        errorLayout.setVisibility(View.GONE);
        // onErrorCode loads about:blank to clear the page, and skipping it here keeps currentUrl
        // on the page that failed.
        if (!url.equals("about:blank")) {
            currentUrl = url;
        }
    }

    /** Metodas, kuris sąsaja su elementais fragmente. */
    private void bindViews(View rootView) {
        webView = (WebView) rootView.findViewById(R.id.web_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.error_layout);
        errorTextView = (TextView) rootView.findViewById(R.id.error_tv);

        // Uses getActivity(), which is attached while onCreateView is running; both error text
        // views share this font.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-condensed.light.ttf");
        errorTextView.setTypeface(tf);
        contactEmailView = (TextView) rootView.findViewById(R.id.contact_email);
        contactEmailView.setTypeface(tf);

        ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.error_ib);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a connection, the bar is shown and currentUrl reloaded if one is known;
                // without one, a toast appears at the top and nothing reloads.
                if (NetworkUtils.isNetworkAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                } else {
                    ((MainActivity) getActivity()).showToast(UserPreferences.getInstance().getPreference("mobileapp.errors.noConnection"), Gravity.TOP);
                }
            }
        });
    }

    /** Patikrinamas GCM žymės kodas: jei jis yra, bet neišsiųstas, išsiunčiamas, o jei nėra, užregistruojamas. */
    private void checkGcmToken() {
        log("Check GCM token");
        String GCMToken = UserPreferences.getInstance().getDeviceRegistrationId();
        // An empty registration id means none is stored; a stored but unsent token is only sent,
        // and a stored and sent one causes no work.
        if (!GCMToken.equals("")) {
            boolean tokenSent = UserPreferences.getInstance().isGcmTokenSent();
            if (!tokenSent) {
                sendToken();
            }
        } else {
            Context context = getSafeContext();
            if (context == null) {
                log("Ner konteksto kai bandoma inicijuoti GCM token registracija.");
                return;
            }

            // Asks the service to register first and then send the new token.
            Intent intent = new Intent(context, IntentServiceGCMRegistration.class);
            intent.setAction("action_register_to_gcm_and_send_token");
            IntentServiceGCMRegistration.enqueueWork(intent, context);
        }
    }

    /** Užkraunamas numatytas formos URL adresas į WebView komponentą. */
    public void loadDefaultUrl() {
        NetworkUtils.debugLog(false, "MainActivityFragment", "loadDefaultUrl");
        //-- Inicuoti užkrovimą. Jei programa yra Android programa,
        //-- tuomet android_app=1 parametras yra nustatomas GET užklausoje,
        //-- kuris pateiktas žiniatinkliui.
        String url = "https://m.portal.example/".concat("?android_app=1");
        webView.loadUrl(url);
    }

    /** Metodas, kuris iškviečiams, kai puslapio užkrovimas naršyklėje baigiamas.
     *
     * @param url Adresas puslapio, kuris buvo užkrautas.
     */
    @Override
    public void onPageLoaded(String url) {
        NetworkUtils.debugLog(false, "MainActivityFragment", "onFinished()");
        progressBar.setVisibility(View.GONE);
        backButtonUrl = null;
        // Lower-cased so the portal-prefix check below ignores the case of the loaded URL.
        String urlString = url.toLowerCase(Locale.ENGLISH);
        //-- Radus aktyvią sesiją, paleidžiamos registracijos ir duomenų gavimo užduotys.
        if (firstLoad) {
            if (isAuthenticated() && urlString.contains("https://m.portal.example/")) {
                NetworkUtils.debugLog(false, "MainActivityFragment", "still has session");
                AppContext.getInstance().setSessionActive(true);
                checkGcmToken();
                fetchTranslations();
                sendDeviceId();
                fetchSwitchIcons();
                startSessionTracking();
            }
            AppContext.getInstance().setReady(true);
            firstLoad = false;
        } else if (isAuthenticated() && !AppContext.getInstance().getLoggedIn()) {
            NetworkUtils.debugLog(false, "MainActivityFragment", "has session");
            AppContext.getInstance().setReady(true);
            AppContext.getInstance().setSessionActive(true);
            UserPreferences.getInstance().setGcmTokenSent(false);
            checkGcmToken();
            fetchTranslations();
            sendDeviceId();
            fetchSwitchIcons();
            startSessionTracking();
        }
    }

    /**
     * Metodas, kuris iškviečiams, kai puslapio užkrovimo klaida nutinka.
     *
     * @param errorCode Puslapio klaidos kodas.
     */
    @Override
    public void onErrorCode(int errorCode) {
        NetworkUtils.debugLog(false, "MainActivityFragment", "onErrorOccurred()");
        // Loading about:blank replaces the failed page; onPageLoading ignores that URL, so the
        // retry target is kept.
        webView.loadUrl("about:blank");
        String errText = webClient.getErrorMessage();
        //-- Rodyti klaidos sąsają, kai užkrovimas naršyklėje nepavyksta.
        errorLayout.setVisibility(View.VISIBLE);
        // An empty client message shows the localized no-connection text and hides the contact
        // email; any other message is shown as-is with the email visible.
        if (errText.contentEquals("")) {
            if (!errorTextView.getText().equals(UserPreferences.getInstance().getPreference("mobileapp.errors.noConnection")))
                errorTextView.setText(UserPreferences.getInstance().getPreference("mobileapp.errors.noConnection"));
            contactEmailView.setVisibility(View.GONE);
        } else {
            contactEmailView.setVisibility(View.VISIBLE);
            errorTextView.setText(errText);
        }
        progressBar.setVisibility(View.GONE);
    }

    /** Užkrauti elementą į 'page' numatytame formos URL adrese.
     *
     * @param path URL adreso keliukas.
     * @param isRelativePath Ar kelias pridedamas prie numatyto URL adreso.
     */
    public void loadPath(String path, boolean isRelativePath) {
        NetworkUtils.debugLog(false, "MainActivityFragment", "Path " + path);
        // Any navigation cancels a pending "close" exit.
        exitPending = false;
        if (isRelativePath) {
            // A relative path is appended to the portal base, e.g. "check/google?..." as used by
            // handleSignInResult.
            String url = "https://m.portal.example/".concat(path);
            //-- Inicuoti užkrovimą.
            webView.loadUrl(url);
            NetworkUtils.debugLog(false, "MainActivityFragment", "new Url " + url);
        } else {
            webView.loadUrl(path);
        }
    }

    /**
     * Apdoroja grįžimo veiksmą. Puslapio nurodytas adresas gali būti URL,
     * "close" arba JavaScript funkcija formatu "#func:pavadinimas;param1,param2".
     */
    public void handleBackButton(boolean hardwareButton) {
        // The hardware button only asks the client to update the back state; the soft path (false)
        // is the one that setBackButtonUrl in the bridge posts.
        if (hardwareButton) {
            webClient.updateBackButton(webView);
        } else {
            if (backButtonUrl != null) {
                if (backButtonUrl.startsWith("#func:")) {
                    exitPending = false;

                    // "#func:goBack;a,b" splits into "#func:goBack" and "a,b", giving the name
                    // "goBack" and the params ["a","b"]; without exactly one ";" (e.g.
                    // "#func:goBack;", where split drops the empty tail) nothing is called.
                    String[] varSplit = backButtonUrl.split(";");
                    if (varSplit.length != 2) {
                        return;
                    }

                    String functionName = varSplit[0].substring(6);
                    String functionParams = varSplit[1];
                    String[] params = functionParams.split(",");
                    webClient.callJsFunction(webView, functionName, params);
                } else if (backButtonUrl.contentEquals("close")) {
                    // dif stays 0 when there was no earlier press, but exitPending is then false,
                    // so the first press always takes the else branch.
                    Date now = Calendar.getInstance().getTime();
                    long dif = 0;
                    if (lastBackPress != null) {
                        dif = now.getTime() - lastBackPress.getTime();
                    }
                    // A second "close" within back_timeout_milliseconds of the first restarts
                    // MainActivity with CLEAR_TOP and the EXIT extra; e.g. presses 500 ms apart
                    // exit when the timeout is larger than 500.
                    if (exitPending && dif < getContext().getResources().getInteger(R.integer.back_timeout_milliseconds)) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);
                    } else {
                        exitPending = true;
                        lastBackPress = now;
                        ((MainActivity) getActivity()).showToast(UserPreferences.getInstance().getPreference("mobileapp.titles.clickToExit"), Gravity.BOTTOM);
                    }
                } else {
                    // Any other value is treated as a URL to load.
                    exitPending = false;
                    webView.loadUrl(backButtonUrl);
                }
            }
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, which falls back to the default
            // portal URL.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String tokenId = account.getIdToken();

            String authCode = account.getServerAuthCode();

            // The ID token and server auth code go to the portal as query parameters of a relative
            // path, which also clears any pending exit.
            loadPath("check/google?id_token=" + tokenId + "&ac=" + authCode, true);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            loadDefaultUrl();
        }
    }

    private void log(String msg) {
    }

    /** Klasė, kuri naršyklės JavaScript įprastina renginius. */
    public class JavaScriptInterface {
        /** Naršyklės JavaScriptinterface renginys, kuris iškviečiamas, kai gaunami soketo parametrai.
         *
         * @param socketParams JSON formato string'as su stebėseną parametrais.
         */
        @JavascriptInterface
        public void onSocketParamsGot(String socketParams) throws MalformedURLException, URISyntaxException {
            // Marks the socket parameters as received, parses the page's JSON with Gson into
            // SocketParams and asks the client to connect, all on the thread that made the bridge
            // call.
            webClient.setSocketParamsReceived(true);
            SocketParams params = new Gson().fromJson(socketParams, SocketParams.class);
            webClient.connectSocket(webView, params);
        }

        @JavascriptInterface
        public void setBackButtonUrl(String url) {
            // Bridge methods are called off the UI thread, so handleBackButton, which loads URLs
            // and shows toasts, is posted to the WebView's thread.
            MainActivityFragment.this.backButtonUrl = url;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    handleBackButton(false);
                }
            });
        }
    }
}
