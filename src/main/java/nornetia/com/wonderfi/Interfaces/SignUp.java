/*
 * Callback pair: onFailure gets a string, and onSuccess gets OkHttp's Call and Response.
 */
package nornetia.com.wonderfi.Interfaces;

import okhttp3.Call;
import okhttp3.Response;

public interface SignUp {
    void onFailure(String failure);
    void onSuccess(Call call, Response response);
}
