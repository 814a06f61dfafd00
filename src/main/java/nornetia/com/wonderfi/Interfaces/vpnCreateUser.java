/*
 * Single callback that reports one boolean through its response method.
 */
package nornetia.com.wonderfi.Interfaces;

public interface vpnCreateUser {
    void response(boolean success);
}
