// Stand-in for the Skobbler maps SDK's SKMapsInitializationException: thrown when an SDK call
// needs SKMaps initialized (or configured) and it is not.
package com.skobbler.ngx;

public class SKMapsInitializationException extends RuntimeException {

    public SKMapsInitializationException(String message) {
        super(message);
    }
}
