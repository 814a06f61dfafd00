// Stand-in for the Skobbler maps SDK's SKPositionerManager: holds the current position that the
// app reports and that the map centres on.
package com.skobbler.ngx.positioner;

public class SKPositionerManager {

    private static final SKPositionerManager INSTANCE = new SKPositionerManager();

    private SKPosition mCurrentPosition;

    public static SKPositionerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void reportNewGPSPosition(SKPosition position) {
        mCurrentPosition = position;
    }

    /** The last reported position, or null. */
    public synchronized SKPosition getCurrentGPSPosition() {
        return mCurrentPosition;
    }
}
