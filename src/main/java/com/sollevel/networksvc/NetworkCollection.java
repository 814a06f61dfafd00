/*
 * Keeps a list of Wi-Fi networks plus an ActiveNetworkInfo for the network in use and at most one
 * MdsNetwork. Lookups by SSID, by SSID and security, or by stripped BSSID scan the list in order
 * and return the first match or null. The filtered views (cold, all, authentication, personal,
 * preferred) build new lists that still hold the same WiFiNetwork objects, so changing a returned
 * network changes the one held here. The list is guarded by mCollectionLock, but
 * updateActiveNetwork, removeActiveNetworkInfo, removeMdsNetwork and add(MdsNetwork) change their
 * fields without taking it. The first updateActiveNetwork binds the active info to the matching
 * list object; later calls copy data into that same object.
 */
package com.sollevel.networksvc;

import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NetworkCollection {
	private static final String TAG = "OM.NetworkCollection";
    /**
     * The lock is static, so it is one monitor for every instance. Java monitors are reentrant, so
     * nested calls such as updateNetwork calling getNetwork re-enter it without blocking.
     */
    private static final Object mCollectionLock = new Object();
    /**
     * The add methods append without checking for an existing SSID, so equal SSIDs can appear
     * twice and lookups then return the earliest entry.
     */
    private ArrayList<WiFiNetwork> mUniqueNetworks;
    private ActiveNetworkInfo mActiveNetworkInfo;
    private MdsNetwork mMdsNetwork;


    NetworkCollection() {
        mUniqueNetworks = new ArrayList<WiFiNetwork>();
    }

   /**
    * Take a shallow copy of this network collection
    * @return
    */
    @Override
    public NetworkCollection clone() {
        // The new list holds the same network objects, and the active info and MDS network are the
        // same instances, so a change to any of them shows through both collections.
        synchronized(mCollectionLock) {
            NetworkCollection collxn = new NetworkCollection();
            collxn.mUniqueNetworks.addAll(mUniqueNetworks);
            collxn.mActiveNetworkInfo = mActiveNetworkInfo;
            collxn.mMdsNetwork = mMdsNetwork;
            return collxn;
        }
    }

    /**
     * To create a copy of the network collection whose networks have their
     * access points cleared
     * @return NetworkCollection object cloned
     */
    NetworkCollection cloneWithoutBssidInfo() {
        // The network objects are shared, not copied, so clearAccessPoints acts on the originals
        // and this collection loses its access-point data as well.
        synchronized(mCollectionLock) {
            NetworkCollection collection = new NetworkCollection();
            for (WiFiNetwork wiFiNetwork : mUniqueNetworks) {
                wiFiNetwork.clearAccessPoints();
                collection.mUniqueNetworks.add(wiFiNetwork);
            }
            collection.mActiveNetworkInfo = mActiveNetworkInfo;
            collection.mMdsNetwork = mMdsNetwork;
            return collection;
        }
    }

    /**
     *
     * @return number of WiFi networks this object contains
     */

    int getNetworkCount() {
    	synchronized(mCollectionLock) {
    		return mUniqueNetworks.size();
    	}
    }

    /**
     *
     * @param ssid
     * @return null if network is not found
     */

    public WiFiNetwork getNetwork(String ssid)  {
        synchronized(mCollectionLock) {
            Iterator<WiFiNetwork> itr = mUniqueNetworks.iterator();
            String value;
            WiFiNetwork currNet;
            while(itr.hasNext()) {
            	currNet = itr.next();
                value = currNet.mSsid;
                // The comparison is exact and case-sensitive; compareTo throws
                // NullPointerException if ssid or a stored mSsid is null.
                if(ssid.compareTo(value) == 0)
                    return currNet;
            }
            return null;
        }
    }

    public WiFiNetwork getNetworkCaseInsensitive(String ssid)  {
        synchronized(mCollectionLock) {
            Iterator<WiFiNetwork> itr = mUniqueNetworks.iterator();
            String value;
            WiFiNetwork currNet;
            while(itr.hasNext()) {
                currNet = itr.next();
                value = currNet.mSsid;
                // equalsIgnoreCase returns false for a null stored SSID instead of throwing, so
                // "Home" matches "HOME" and skips entries with no SSID.
                if(ssid.equalsIgnoreCase(value))
                    return currNet;
            }
            return null;
        }
    }
    
    public WiFiNetwork getNetwork(String ssid, String security)  {
        synchronized(mCollectionLock) {
            Iterator<WiFiNetwork> itr = mUniqueNetworks.iterator();
            String curSsid, curSecurity;
            WiFiNetwork currNet;
            while(itr.hasNext()) {
            	currNet = itr.next();
                curSsid = currNet.mSsid;
                curSecurity = currNet.mSecurity;
                // Both SSID and security must match exactly, and exclusive networks are skipped
                // even when both values match.
                if( ssid.compareTo(curSsid) == 0 && security.compareTo(curSecurity) == 0
                		&&  !currNet.isExclusive())
                    return currNet;
            }
            return null;
        }
    }

    public WiFiNetwork findNetwork(String strippedBSSID) {
        synchronized(mCollectionLock) {
            Iterator<WiFiNetwork> itr = mUniqueNetworks.iterator();
            String curBSsid;
            WiFiNetwork currNet;
            while(itr.hasNext()) {
            	currNet = itr.next();
                curBSsid = currNet.mStrippedBssid;
                // Matching ignores case, so "AABBCC" finds a network whose mStrippedBssid is
                // "aabbcc".
                if(strippedBSSID.compareToIgnoreCase(curBSsid) == 0)
                    return currNet;
            }
            return null;
        }
    }
    
    void updateActiveNetwork(EnumConnectionMode connectionMode, WiFiNetwork network, 
    		EnumConnectionStatus connStatus, int statusCode, Object extras) {
        if (network != null) {
            if (StringUtil.isNullOrEmpty(network.mSsid)) {
                Log.e(TAG, "SSID null/empty not setting Active network");
            }
            else {
            	WiFiNetwork actualNetwork;
            	// On the first call the active network is taken from the list by SSID. If it is
            	// found, that list object becomes active and is overwritten with the incoming
            	// data. Otherwise ActiveNetworkInfo uses the incoming object itself. Once info
            	// exists, the incoming data is copied into the object already held as active, with
            	// no new lookup in the list.
            	if (mActiveNetworkInfo == null) {
            		mActiveNetworkInfo = new ActiveNetworkInfo();
                	actualNetwork = getNetwork(network.mSsid);
            	}
            	else
            		actualNetwork = mActiveNetworkInfo.getNetwork();
            	mActiveNetworkInfo.update(connectionMode, actualNetwork, network, connStatus, statusCode, extras);
                Log.d(TAG, "set Active network success");
            }
        }
    }
    
    /**
     * After this the next updateActiveNetwork creates new info and looks the network up in the
     * list again.
     */
    void removeActiveNetworkInfo() {
    	mActiveNetworkInfo = null;
    	Log.d(TAG, "removed ActiveNetworkInfo");
    }
    
    void removeMdsNetwork() {
    	if(mMdsNetwork != null) mMdsNetwork = null;
    }
	
	void clear() {
		synchronized(mCollectionLock) {
            mUniqueNetworks.clear();
        }	
	}
	
	/**
	 * The lookup runs before the lock is taken, and the list keeps the object it already held, not
	 * the one passed in; a null argument or an unknown SSID leaves the list empty.
	 */
	void clearExcept(WiFiNetwork wifiNet) {
		WiFiNetwork net = null;
		if(wifiNet != null) {
			net = getNetwork(wifiNet.getSSID());
		}
		synchronized(mCollectionLock) {
			mUniqueNetworks.clear();
			if(net != null) mUniqueNetworks.add(net);
		}
	}
	
	void updateRssiForActiveNetwork(int rssi) {
		if(mActiveNetworkInfo != null) {
			WiFiNetwork network = mActiveNetworkInfo.getNetwork();
			// Writes to the active network object, which is the same object as the list entry when
			// the active network was bound from the list.
			network.mSignalLevel = rssi;
		}
	}

	void add(ArrayList<WiFiNetwork> newNetworks) {
	    synchronized(mCollectionLock) {
            mUniqueNetworks.addAll(newNetworks);
        }
	}

	void add(WiFiNetwork newNetwork) {
		synchronized(mCollectionLock) {
			mUniqueNetworks.add(newNetwork);
		}
	}
    
	void add(MdsNetwork network) {
		// Only one MdsNetwork is held; a new one replaces the previous one.
		mMdsNetwork = network;		
	}

    public ActiveNetworkInfo getActiveNetworkInfo() {
        return mActiveNetworkInfo;
    }

    /**
     * This method doesn't return the actual array.
     * If the active network exists in the collection,
     * it'll be removed from the temp list and returned
     * @return list of cold networks (available networks,
     * excluding the active network)
     */
    public ArrayList<WiFiNetwork> getColdNetworks() {
        synchronized(mCollectionLock) {
            ArrayList<WiFiNetwork> tempList = new ArrayList<WiFiNetwork>();
            tempList.addAll(mUniqueNetworks);
            if(mActiveNetworkInfo != null) {
                // indexOf uses equals, and tempList is a copy in the same order, so the index is
                // valid for it. For example, with [A, B, C] and B active, index 1 is removed and
                // [A, C] is returned. If the active network is not in the list, nothing is
                // removed.
                int hotIndex = mUniqueNetworks.indexOf(mActiveNetworkInfo.getNetwork());
                if (hotIndex != -1)
                    tempList.remove(hotIndex);
            }
            return tempList;
        }
    }

    /**
     * This gets a copy of the list of all the networks in this collection
     */
    public ArrayList<WiFiNetwork> getAllNetworks() {
        synchronized (mCollectionLock) {
            ArrayList<WiFiNetwork> allNetworks = new ArrayList<WiFiNetwork>();
            allNetworks.addAll(mUniqueNetworks);
            return allNetworks;
        }
    }

    public List<WiFiNetwork> getAuthNetworks() {
        WiFiNetwork wifiNetwork;
        List<WiFiNetwork> authNetworks;
        synchronized (mCollectionLock) {
            authNetworks = new ArrayList<WiFiNetwork>();
            for(int i=0; i<mUniqueNetworks.size(); i++) {
                wifiNetwork = mUniqueNetworks.get(i);
                // Null entries are skipped; this view and getPersonalNetworks together cover every
                // non-null entry, with none in both.
                if(wifiNetwork != null && wifiNetwork.supportsAuthentication())
                    authNetworks.add(wifiNetwork);
            }
            return authNetworks;
        }
    }

    /**
     * Returns a list of personal networks (networks not supporting
     * authentication) from the ArrayList of all networks
     * @return
     */

    public List<WiFiNetwork> getPersonalNetworks() {
        WiFiNetwork wifiNetwork;
        List<WiFiNetwork> personalNetworks;
        synchronized (mCollectionLock) {
            personalNetworks = new ArrayList<WiFiNetwork>();
            for(int i=0; i<mUniqueNetworks.size(); i++) {
                wifiNetwork = mUniqueNetworks.get(i);
                if(wifiNetwork != null && !wifiNetwork.supportsAuthentication())
                    personalNetworks.add(wifiNetwork);
            }
            return personalNetworks;
        }
    }

    /**
     * Returns a list of the networks marked as preferred.
     */

    public List<WiFiNetwork> getPreferredNetworks() {
        WiFiNetwork wifiNetwork;
        List<WiFiNetwork> preferredNetwork;
        synchronized (mCollectionLock) {
            preferredNetwork = new ArrayList<WiFiNetwork>();
            for(int i=0; i<mUniqueNetworks.size(); i++) {
                wifiNetwork = mUniqueNetworks.get(i);
                if(wifiNetwork != null && wifiNetwork.isPreferred())
                    preferredNetwork.add(wifiNetwork);
            }
            return preferredNetwork;
        }
    }

    public MdsNetwork getMdsNetwork() {
        return mMdsNetwork;
    }

    @Override
    public String toString() {
        StringBuffer bf = new StringBuffer();
        // getNetworkCount and getColdNetworks each take the lock on their own, so the count and
        // the listed networks can come from different moments.
        bf.append("Networks=").append(getNetworkCount());
        if (mActiveNetworkInfo != null)
            bf.append("`Hot=[").append(getNetworkInfo(mActiveNetworkInfo.getNetwork())).append("] ");
        bf.append(" `Cold=[");
        if (mMdsNetwork != null)
            bf.append(getMdsNetworkInfo(mMdsNetwork)).append(" ");
        ArrayList<WiFiNetwork> coldNetworks = getColdNetworks();
        for(WiFiNetwork currNetwork : coldNetworks) {
            bf.append(getNetworkInfo(currNetwork)).append(" ");
        }
        bf.append("]");
        return bf.toString();
    }

    private String getNetworkInfo(WiFiNetwork network) {
        StringBuffer sb = new StringBuffer();
        boolean requiresAuth = network.supportsAuthentication();
        sb.append(String.format("%s<%s", network.mSsid, network.mBssid));
        // Networks that support authentication show their getThemisDerivedConfidence value as
        // "-i(ocn=N)>", and other networks show "-o>".
        sb.append(requiresAuth ? String.format("-i(ocn=%d)>", network.getThemisDerivedConfidence()) : "-o>");
        // The status is appended only when it is not DISCONNECTED.
        if (network.getConnectionStatus() != EnumConnectionStatus.DISCONNECTED)
            sb.append(String.format("(%s)", network.getConnectionStatus()));
        return sb.toString();
    }

    String getMdsNetworkInfo(MdsNetwork network) {
        String info = String.format("MDS<%s:%s>", network.getSimOperatorName(),
                (network.isRoaming() ? "(ROAMING)" : "(CONNECTED)"));
        return info;
    }
    
	public void updateNetwork(WiFiNetwork updatedNetwork) {
    	WiFiNetwork originalNetwork, activeNetwork;
    	String ssid;
    	synchronized(mCollectionLock) {
    		ssid = updatedNetwork.getSSID();
    		// Data is copied into the list's own object with that SSID, so every holder of that
    		// reference sees the change. Otherwise the active network is updated when its SSID
    		// matches exactly. With no match, the update is dropped and nothing is added; a null
    		// updatedNetwork throws NullPointerException.
    		originalNetwork = getNetwork(ssid);
    		if (originalNetwork != null)
    			originalNetwork.copy(updatedNetwork);
    		else if (mActiveNetworkInfo != null) {
    			activeNetwork = mActiveNetworkInfo.getNetwork();
    			if (activeNetwork != null) {
    				if (ssid.compareTo(activeNetwork.mSsid) == 0)
    					activeNetwork.copy(updatedNetwork);
    			}
    		}	
    	}

    }
}
