/*
 * Keeps at most one authenticator per authentication method in a shared static map. An
 * authenticator is created and initialized the first time it is requested, and uninitialized and
 * removed when it is closed. All three methods lock that same map, so lookup, creation and
 * teardown never interleave across threads. A method with no case in the switch gives null and is
 * not cached, so each request for it returns null again.
 */
package com.sollevel.conn;

import android.content.Context;

import com.sollevel.auth.IAuthenticator;
import com.sollevel.auth.devicescape.DSAuthenticator;
import com.sollevel.auth.fhis.FHISAuthenticator;
import com.sollevel.auth.flt1.FLT1Authenticator;
import com.sollevel.auth.gis.CGAuthenticator;
import com.sollevel.auth.gis.GCAuthenticator;
import com.sollevel.auth.gis.GISAuthenticator;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.jsonlog.connection.Log;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatorFactory {
    private final static String TAG = "OM.AuthenticatorFactory";
    /**
     * A key is present only while its authenticator is live; a close removes it, so the next
     * request builds a new instance.
     */
    static Map<EnumAuthenticationMethod, IAuthenticator> mMap = new HashMap<EnumAuthenticationMethod, IAuthenticator>();

    // ensure synchronized access to this method from multi threads
    public static IAuthenticator getAuthenticator(EnumAuthenticationMethod authMethod, Context context) {
        // Java monitors are reentrant, so closeAuthenticators can call closeAuthenticator while
        // already holding this lock.
        synchronized (mMap) {
            IAuthenticator authenticator = mMap.get(authMethod);
            if (authenticator == null) {
                switch (authMethod) {

                    case GIS:
                        authenticator = new GISAuthenticator(context);
                        break;
                    case CG:
                        authenticator = new CGAuthenticator(context);
                        break;
                    case GC:
                        authenticator = new GCAuthenticator(context);
                        break;
                    case FHIS:
                        authenticator = new FHISAuthenticator(context);
                        break;
                    case DS:
                        authenticator = new DSAuthenticator(context);
                        break;
                    case FLT1:
                        authenticator = new FLT1Authenticator(context);
                        break;
                    default:
                        break;
                }
                // The instance is cached before initialize() runs, and initialize() runs only on
                // the call that created it; later calls return it as is.
                if (authenticator != null) {
                    mMap.put(authMethod, authenticator);
                    authenticator.initialize();
                }
            }
            return authenticator;
        }
    }

    public static void closeAuthenticator(EnumAuthenticationMethod authMethod) {
        synchronized (mMap) {
            IAuthenticator authenticator = mMap.remove(authMethod);
            if (authenticator != null) {
                // The entry is removed from the map, so a later getAuthenticator creates and
                // initializes a new instance.
                authenticator.uninitialize();
                Log.i(TAG, "closed " + String.format("%s authenticator", authMethod));
            }
        }
    }

    public static void closeAuthenticators() {
        synchronized (mMap) {
            // Walks every enum value rather than the map's keys, so entries are removed without
            // modifying the map while iterating it.
            for (EnumAuthenticationMethod authMethod : EnumAuthenticationMethod.values()) {
                closeAuthenticator(authMethod);
            }
            // Cleared after the loop so no entry remains.
            mMap.clear();
        }
    }
}
