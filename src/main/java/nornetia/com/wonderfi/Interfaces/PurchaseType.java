/*
 * Enum with three constants whose ordinals are MAP 0, VPN 1 and PASS 2.
 */
package nornetia.com.wonderfi.Interfaces;

public enum PurchaseType {
    MAP,
    VPN,
    PASS
}
