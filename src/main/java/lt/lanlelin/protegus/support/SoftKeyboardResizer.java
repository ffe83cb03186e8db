package lt.lanlelin.protegus.support;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * This keeps the content view's height equal to the visible display frame, so the soft keyboard
 * does not cover the layout.
 */
public class SoftKeyboardResizer {
    /**
     * It starts at 0, so the first layout pass always triggers a resize.
     */
    private int previousVisibleHeight;
    // The root view of the Activity's layout.
    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    /**
     * It is set once on the first measurement and treated as the keyboard-free screen height from
     * then on.
     */
    private int fullHeight;

    private SoftKeyboardResizer(Activity activity) {

        // There is only one child in the content view
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        resizeContent();
                    }
                });

        contentParams = (FrameLayout.LayoutParams) contentView
                .getLayoutParams();
    }

    /**
     * A frame shrinking by more than a quarter of fullHeight counts as the keyboard. For example,
     * with fullHeight 2000 and visible 1200, the gap of 800 exceeds 500, so the height becomes
     * 1200.
     */
    private void resizeContent() {
        int currentVisibleHeight = computeVisibleHeight();
        // Skipping unchanged heights stops requestLayout from triggering another global layout in
        // an endless loop.
        if (currentVisibleHeight == previousVisibleHeight)
            return;

        int keyboardHeight = fullHeight - currentVisibleHeight;
        if (keyboardHeight > fullHeight / 4) {
            // keyboard probably just became visible
            contentParams.height = fullHeight - keyboardHeight;
        } else {
            contentParams.height = fullHeight;
        }
        contentView.requestLayout();
        previousVisibleHeight = currentVisibleHeight;
    }

    /**
     * Resizes the activity's content view whenever the soft keyboard
     * changes the visible display frame.
     */
    public static void attachTo(Activity activity) {
        // No reference is kept, and the layout listener keeps the instance alive for as long as
        // the view tree lives.
        new SoftKeyboardResizer(activity);
    }

    /**
     * @return The visible height, in pixels, of the root view of the
     * Activity's layout.
     */
    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // If the keyboard is already open on the first call, that smaller height becomes
        // fullHeight for good.
        if (fullHeight == 0) {
            this.fullHeight = r.bottom;
            return fullHeight;
        } else {
            return r.bottom;
        }
    }
}
