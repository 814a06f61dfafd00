/*
 * Callback pair: onSuccess receives a token string, and onError receives an error string.
 */
package nornetia.com.wonderfi.Interfaces;

public interface TransactionResponseListener
{
    void onSuccess(String token);
    void onError(String error);
}
