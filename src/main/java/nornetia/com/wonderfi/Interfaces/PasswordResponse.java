/*
 * Single callback that reports the outcome as one boolean through passwordCorrect.
 */
package nornetia.com.wonderfi.Interfaces;

public interface PasswordResponse {
    void passwordCorrect(boolean valid);
}
