/*
 * Single callback that reports one boolean, the same shape as vpnCreateUser.
 */
package nornetia.com.wonderfi.Interfaces;

public interface vpnUpdateData {
    void response(boolean success);
}
