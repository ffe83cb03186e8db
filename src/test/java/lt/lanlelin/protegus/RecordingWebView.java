package lt.lanlelin.protegus;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps only the last URL; this keeps every URL and script it was given. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Only ever appended to, so a test sees every load since the view was set up, including the
     * first page.
     */
    private final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        loaded.add(url);
        // Calling through keeps the shadow's own last-URL record in step with this list.
        super.loadUrl(url, headers);
    }

    /** Every URL and "javascript:" script the view was given, in order. */
    public static List<String> loaded(WebView view) {
        // Throws ClassCastException unless this class is the shadow in use for WebView.
        return ((RecordingWebView) Shadow.extract(view)).loaded;
    }

    /** The last page (not script) URL the view was given. */
    public static String lastPage(WebView view) {
        List<String> urls = loaded(view);
        // Scripts share the list, so scan back past them. Gives null when nothing but scripts, or
        // nothing at all, was loaded.
        for (int i = urls.size() - 1; i >= 0; i--) {
            if (!urls.get(i).startsWith("javascript:")) {
                return urls.get(i);
            }
        }
        return null;
    }
}
