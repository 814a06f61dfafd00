package nornetia.com.wonderfi.Utils;

import android.util.Patterns;

public class ValidationUtils {

    /** Passwords shorter than this are rejected, as the change-password dialog also requires. */
    public static final int PASSWORD_MIN_LENGTH = 6;

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordValid(String password) {
        return password != null && password.length() >= PASSWORD_MIN_LENGTH;
    }
}
