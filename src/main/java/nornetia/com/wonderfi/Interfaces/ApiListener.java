/*
 * Callback pair: onSuccess receives an untyped Object, onFailure an error string.
 */
package nornetia.com.wonderfi.Interfaces;

public interface ApiListener {
    void onSuccess(Object o);

    void onFailure(String error);
}
