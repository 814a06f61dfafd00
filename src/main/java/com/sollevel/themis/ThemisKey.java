package com.sollevel.themis;

/**
 * Shared Themis (Kronos) key: the hex-encoded key from the ECDH exchange and the UUID the server
 * assigned to it. Persisted by ApplicationPrefs.setThemisKey/getThemisKey.
 */
public class ThemisKey {
    private final String mKey;
    private final String mUuid;

    public ThemisKey(String hexKey, String uuid) {
        mKey = hexKey;
        mUuid = uuid;
    }

    public String get_key() {
        return mKey;
    }

    public String get_uuid() {
        return mUuid;
    }
}
