/*
 * Callback pair: one method receives an OkHttp Response, the other takes no arguments.
 */
package nornetia.com.wonderfi.Interfaces;

import okhttp3.Response;

public interface ActivateAccount {
    void onResponse(Response response);
    void onFailure();

}
