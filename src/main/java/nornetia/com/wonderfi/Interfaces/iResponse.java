/*
 * Single callback with a boolean and a message string, the same shape as PurchaseCallback.
 */
package nornetia.com.wonderfi.Interfaces;

public interface iResponse {
    void response(boolean correct, String message);
}
