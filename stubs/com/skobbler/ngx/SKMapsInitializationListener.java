// Stand-in for the Skobbler maps SDK's SKMapsInitializationListener: told when SKMaps has
// finished initializing.
package com.skobbler.ngx;

public interface SKMapsInitializationListener {

    void onLibraryInitialized(boolean isSuccessful);
}
