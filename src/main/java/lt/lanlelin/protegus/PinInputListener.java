package lt.lanlelin.protegus;

/**
 * Callback fired when the back key is released in a PinField, with the text typed so far.
 */
public interface PinInputListener {
    void onImeBack(PinField pinField, String pin);
}
