/*
 * Single callback that hands over one list of wHotspot models in a call.
 */
package nornetia.com.wonderfi.Interfaces;

import nornetia.com.wonderfi.Models.wHotspot;

import java.util.List;

public interface iHotspots {
    void returnHotspots(List<wHotspot> hotspots);
}
