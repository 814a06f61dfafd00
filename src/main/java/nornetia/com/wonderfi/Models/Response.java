/*
 * Gson reads message from the error body. getMessage returns null when the key is absent.
 */
package nornetia.com.wonderfi.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error body of the backend: {"message": "..."}.
 */
public class Response {
    @SerializedName("message")
    @Expose
    private String message;

    public String getMessage() {
        return message;
    }
}
