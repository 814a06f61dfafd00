// Stand-in for the Skobbler maps SDK's SKMapPOI (a built-in map point of interest). The stand-in map has no
// selectable objects, so this only exists as the type in SKMapSurfaceListener's callbacks.
package com.skobbler.ngx.map;

public class SKMapPOI {
}
