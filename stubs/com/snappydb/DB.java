// Stand-in for SnappyDB's DB: a key-value store opened with DBFactory. Only the members the app
// calls. As in SnappyDB, reading a key that was never written throws SnappydbException.
package com.snappydb;

public interface DB {

    void put(String key, String value) throws SnappydbException;

    void putBoolean(String key, boolean value) throws SnappydbException;

    String get(String key) throws SnappydbException;

    boolean getBoolean(String key) throws SnappydbException;

    void del(String key) throws SnappydbException;

    void close() throws SnappydbException;
}
