// Stand-in for the Skobbler maps SDK's SKCurrentPositionListener: receives position fixes.
package com.skobbler.ngx.positioner;

public interface SKCurrentPositionListener {

    void onCurrentPositionUpdate(SKPosition currentPosition);
}
