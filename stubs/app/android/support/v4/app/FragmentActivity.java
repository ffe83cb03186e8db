// Stand-in for the Android support library's FragmentActivity: its fragment manager is the
// framework's own, so a <fragment> in a layout is found by its id.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
