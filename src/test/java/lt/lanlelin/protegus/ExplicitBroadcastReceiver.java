package lt.lanlelin.protegus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Robolectric hands a broadcast that names its receiver class to every receiver whose filter
 * matches; Android hands it to the named receiver only, and so does this.
 */
@Implements(BroadcastReceiver.class)
public class ExplicitBroadcastReceiver extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver receiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        // An intent with no component is implicit and still reaches every matching receiver. One
        // that names a class reaches only the receiver of exactly that class.
        if (intent.getComponent() != null && !intent.getComponent().getClassName().equals(receiver.getClass().getName())) {
            return;
        }
        super.onReceive(context, intent, abort);
    }
}
