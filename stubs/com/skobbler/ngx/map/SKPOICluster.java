// Stand-in for the Skobbler maps SDK's SKPOICluster (a cluster of points of interest). The stand-in map has no
// selectable objects, so this only exists as the type in SKMapSurfaceListener's callbacks.
package com.skobbler.ngx.map;

public class SKPOICluster {
}
