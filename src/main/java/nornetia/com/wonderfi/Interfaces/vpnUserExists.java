package nornetia.com.wonderfi.Interfaces;

/**
 * Single callback that reports one boolean through its userExistsResponse method.
 */
public interface vpnUserExists {
    void userExistsResponse(boolean exists);
}
