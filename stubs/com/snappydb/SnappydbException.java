// Stand-in for SnappyDB's SnappydbException: thrown by the stand-in store when a key is missing or
// a read or write fails.
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
