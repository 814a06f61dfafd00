/*
 * Gson fills the message and the nested user object. Each getter returns null when its key is
 * missing from the body.
 */
package nornetia.com.wonderfi.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of sign-in and sign-up: {"message": "...", "user": {...}}.
 */
public class Login {
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("user")
    @Expose
    private User user;

    public String getMessage() {
        return message;
    }

    public User getUser() {
        return user;
    }
}
