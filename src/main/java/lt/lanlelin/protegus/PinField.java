/*
 * EditText subclass that hands the Back key to a registered listener, together with the field's
 * current text, before the input method handles it. Construction and drawing are left unchanged to
 * EditText.
 */
package lt.lanlelin.protegus;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class PinField extends EditText {

    private PinInputListener imeBackListener;

    public PinField(Context context) {
        super(context);
    }

    public PinField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the key release triggers the callback, so one Back press notifies once. With no
            // listener set, the event just passes on.
            if (event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
                imeBackListener.onImeBack(this, this.getText().toString());
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(PinInputListener listener) {
        imeBackListener = listener;
    }
}
