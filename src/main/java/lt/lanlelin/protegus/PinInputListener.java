package lt.lanlelin.protegus;

/**
 * Callback fired when a PinField has a PIN entered.
 */
public interface PinInputListener {
    void onImeBack(PinField pinField, String pin);
}
