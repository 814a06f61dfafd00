// Stand-in for the Skobbler maps SDK's SKMapsInitSettings: where the SDK keeps its map files.
package com.skobbler.ngx;

public class SKMapsInitSettings {

    private final String mMapsPath;

    SKMapsInitSettings(String mapsPath) {
        mMapsPath = mapsPath;
    }

    /** The maps folder, ending with a separator. */
    public String getMapsPath() {
        return mMapsPath;
    }
}
