// Stand-in for the Skobbler maps SDK's SKMapSettings: display options of a map view.
package com.skobbler.ngx.map;

public class SKMapSettings {

    private boolean mCurrentPositionShown;

    public void setCurrentPositionShown(boolean shown) {
        mCurrentPositionShown = shown;
    }
}
