/*
 * Persists small pieces of app state in SnappyDB, a key-value store opened from an Android
 * Context: boolean flags, VPN data strings under fixed keys, and Location objects stored as Gson
 * JSON under names the caller chooses. Each method opens the database for a single read, write or
 * delete instead of holding a connection, so the methods can be called in any order. A null
 * Context makes every method do nothing. A SnappydbException is swallowed, so a failed write has
 * no effect and a failed read returns false, an empty string or null.
 */
package nornetia.com.wonderfi.DB;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

public class SnappyDb {

    /**
     * Keys under which values are kept. All entries, including locations that addLocation writes
     * under caller names, share one key space, so the keys must stay distinct.
     */
    public static String LOCATION           = "Location";
    public static String TUTORIAL           = "TUTORIAL";
    public static String BROWSER_SWIPE      = "BROWSER_SWIPE";
    public static String vpnSetup           = "vpnSetup";
    public static String vpnUserExists      = "vpnUserExists";
    public static String vpnDataExpiry      = "vpnDataExpiry";
    public static String vpnDataLeft        = "vpnDataLeft";
    public static String vpnDataTotal       = "vpnDataTotal";

    /**
     * Removes one entry of any kind. The inner catch handles failures of del, including
     * SnappydbException, so the finally block still closes the store. The outer catch only sees
     * failures to open it.
     */
    public static void deleteKey(Context mContext, String key) {
        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                try {
                    snappyDB.del(key);
                } catch (Exception e) {
                    Log.i("ContentValues", "Could not save hotspots");
                } finally {
                    snappyDB.close();
                }
            }
        } catch (SnappydbException snappyDe) {
        }
    }

    /**
     * Flags are only ever written as true. Nothing in this class writes false, so the only way to
     * clear a flag is deleteKey with the same key.
     */
    public static void setTutorialViewed(Context mContext) {

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                snappyDB.putBoolean(TUTORIAL, true);
                snappyDB.close();
            }
        } catch (SnappydbException snappyDe) {
        }
    }

    public static boolean getTutorialViewed(Context mContext) {

        // Stays false when the context is null, or when open or getBoolean throws
        // SnappydbException.
        boolean isTutorialView = false;

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                try {
                    isTutorialView = snappyDB.getBoolean(TUTORIAL);
                } finally {
                    snappyDB.close();
                }
            }
        } catch (SnappydbException snappyDe) {
        }

        return isTutorialView;
    }


    /**
     * Java keeps fields and methods in separate namespaces, so this method can share its name with
     * the vpnSetup key field. The identifier used inside the method is the field.
     */
    public static void vpnSetup(Context mContext) {

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                snappyDB.putBoolean(vpnSetup, true);
                snappyDB.close();
            }
        } catch (SnappydbException snappyDe) {
        }
    }


    /**
     * Reads the same key that vpnSetup(Context) sets, with the same false fallback on a null
     * context or a read failure.
     */
    public static boolean isVpnSetup(Context mContext) {

        boolean isVpnSetup = false;

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                try {
                    isVpnSetup = snappyDB.getBoolean(vpnSetup);
                } finally {
                    snappyDB.close();
                }
            }
        } catch (SnappydbException snappyDe) {
        }

        return isVpnSetup;
    }

    public static void setSeenBrowserSwipeLeftHint(Context mContext) {

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                snappyDB.putBoolean(BROWSER_SWIPE, true);
                snappyDB.close();
            }
        } catch (SnappydbException snappyDe) {
        }
    }


    public static boolean getSeenBrowserSwipeLeftHint(Context mContext) {

        boolean bViewedSwipeLeftHint = false;

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                try {
                    bViewedSwipeLeftHint = snappyDB.getBoolean(BROWSER_SWIPE);
                } finally {
                    snappyDB.close();
                }
            }
        } catch (SnappydbException snappyDe) {
        }

        return bViewedSwipeLeftHint;
    }

    /**
     * Pairs with getVpnUserExists. Both use the vpnUserExists key, and only true is ever stored.
     */
    public static void setVpnUserExists(Context mContext) {

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                snappyDB.putBoolean(vpnUserExists, true);
                snappyDB.close();
            }
        } catch (SnappydbException snappyDe) {
        }
    }


    public static boolean getVpnUserExists(Context mContext) {

        boolean isVpnSetup = false;

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                try {
                    isVpnSetup = snappyDB.getBoolean(vpnUserExists);
                } finally {
                    snappyDB.close();
                }
            }
        } catch (SnappydbException snappyDe) {
        }

        return isVpnSetup;
    }


    /**
     * The string is stored as given, without parsing, so any format the callers use for the expiry
     * is kept unchanged.
     */
    public static void setVpnDataExpiry(Context mContext, String vpnDataExpiryStr) {

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                snappyDB.put(vpnDataExpiry, vpnDataExpiryStr);
                snappyDB.close();
            }
        } catch (SnappydbException snappyDe) {
        }
    }


    public static String getVpnDataExpiry(Context mContext) {

        // The fallback is an empty string, not null, when the context is null or the read fails.
        String sVpnDataExpiry = "";

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                try {
                    sVpnDataExpiry = snappyDB.get(vpnDataExpiry);
                } finally {
                    snappyDB.close();
                }
            }
        } catch (SnappydbException snappyDe) {
        }

        return sVpnDataExpiry;
    }

    /**
     * Pairs with getVpnDataTotal under the vpnDataTotal key. The value is stored as text, not as a
     * number.
     */
    public static void setVpnDataTotal(Context mContext, String vpnDataTotalStr) {

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                snappyDB.put(vpnDataTotal, vpnDataTotalStr);
                snappyDB.close();
            }
        } catch (SnappydbException snappyDe) {
        }
    }


    public static String getVpnDataTotal(Context mContext) {

        String sVpnDataTotal = "";

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                try {
                    sVpnDataTotal = snappyDB.get(vpnDataTotal);
                } finally {
                    snappyDB.close();
                }
            }
        } catch (SnappydbException snappyDe) {
        }

        return sVpnDataTotal;

    }


    /**
     * Writes under the vpnDataLeft key, which getVpnDataUsed reads back.
     */
    public static void setVpnDataUsed(Context mContext, String sVpnDataLeft) {

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                snappyDB.put(vpnDataLeft, sVpnDataLeft);
                snappyDB.close();
            }
        } catch (SnappydbException snappyDe) {
        }
    }


    public static String getVpnDataUsed(Context mContext) {

        // An empty string is returned if the context is null or the read of vpnDataLeft throws.
        String sVpnDataLeft = "";

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                try {
                    sVpnDataLeft = snappyDB.get(vpnDataLeft);
                } finally {
                    snappyDB.close();
                }
            }
        } catch (SnappydbException snappyDe) {
        }

        return sVpnDataLeft;
    }


    /**
     * Add Location
     */
    public static void addLocation(Context mContext, String locationName, Location locationCoordinates) {

        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);

                // Gson turns the Location's fields into JSON text, and that string is what the
                // store receives.
                Gson gson = new Gson();
                String strHotspots = gson.toJson(locationCoordinates);
                // locationName is used directly as the key. A name equal to one of the constants
                // above replaces that entry, and a second call with the same name replaces the
                // earlier location.
                snappyDB.put(locationName, strHotspots);
                snappyDB.close();
            }
        } catch (SnappydbException snappyDe) {
        }
    }


    /**
     * Get Location
     */
    public static Location getLocation(Context mContext, String locationName) {

        Location location = null;
        try {
            if (mContext != null) {
                DB snappyDB = DBFactory.open(mContext);
                try {
                    String strHotspots = snappyDB.get(locationName);
                    Gson gson = new Gson();
                    // Gson rebuilds a Location from the JSON text written by addLocation. The
                    // stored string must therefore come from that method.
                    location = gson.fromJson(strHotspots, Location.class);
                } finally {
                    snappyDB.close();
                }
            }
        } catch (SnappydbException snappyDe) {
            // Any failure while opening or reading gives null, so callers must check the result
            // before use.
            location = null;
        }
        return location;
    }
}
