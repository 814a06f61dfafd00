// Stand-in for the Skobbler maps SDK's SKScreenPoint (a point on the map view). The stand-in map
// has no gestures, so this only exists as the type in SKMapSurfaceListener's callbacks.
package com.skobbler.ngx.map;

public class SKScreenPoint {
}
