package nornetia.com.wonderfi.Interfaces;

/**
 * Single callback that receives one code string through its response method.
 */
public interface redeemVoucher {
    void response(String code);
}
