/*
 * Drives the app through a launcher start under Robolectric with native graphics, so views draw
 * real pixels. SplashActivity is built from a launcher intent and captured. Phone.launch then
 * repeats that start and returns the intent the splash screen opens next. MainActivity is built
 * from that intent and captured too. The last line prints what RecordingWebView reports for the
 * main screen's WebView.
 */
package lt.lanlelin.protegus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lt.lanlelin.protegus.activities.MainActivity;
import lt.lanlelin.protegus.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app in Robolectric as a phone launches it from its launcher icon, prints the
 * screens that show and saves a screenshot of each under target/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void start() throws IOException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        show(splash, "start-splash.png");

        Intent next = Phone.launch(launcher);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        show(main, "start-main.png");
        System.out.println("WebView was given: " + RecordingWebView.lastPage((WebView) main.findViewById(R.id.web_view)));
    }

    private static void show(Activity activity, String file) throws IOException {
        // Idling first runs posted layout and UI work, so the picture shows the screen as it
        // settles rather than mid-setup.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws on a width or
        // height of zero, so the view must be laid out by setup and this idle.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        File out = new File("target", file);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen shown: " + activity.getClass().getSimpleName() + " (screenshot " + out + ")");
    }
}
