/*
 * Single callback that delivers a boolean result together with a message string.
 */
package nornetia.com.wonderfi.Interfaces;

public interface PurchaseCallback {
    public void response(boolean correct, String message);
}
