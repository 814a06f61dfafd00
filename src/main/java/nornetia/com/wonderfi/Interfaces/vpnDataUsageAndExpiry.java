/*
 * Single callback that hands over a map from string keys to string values.
 */
package nornetia.com.wonderfi.Interfaces;

import java.util.Map;

public interface vpnDataUsageAndExpiry {
    void dataUsageAndExpiryResponse(Map<String,String> details);
}
