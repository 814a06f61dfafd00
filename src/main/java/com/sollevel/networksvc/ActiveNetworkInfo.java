package com.sollevel.networksvc;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;

/**
 * Fields change only through the package-private update and resetNetwork.
 */
public final class ActiveNetworkInfo {
    private int mStatusCode;
    private EnumConnectionMode mConnectionMode;
    private WiFiNetwork mNetwork;
    private Object mExtras;
	private EnumConnectionStatus mConStatus;

    /**
     * Updates the active network and its connection details.
     */
    void update(EnumConnectionMode connectionMode, WiFiNetwork actualNet, WiFiNetwork updatedNet, 
    		EnumConnectionStatus connStatus, int statusCode, Object extras) {
        // Runs first and does nothing for a null updatedNet. Status, mode, code and extras are
        // still replaced in that case.
        updateActiveNetwork(actualNet, updatedNet, connStatus);
        mConStatus = connStatus;
        mConnectionMode = connectionMode;
        mStatusCode = statusCode;
        mExtras = extras;
    }

    /**
     * Sets the Active Network.
     * The actual network (or the provided one if there is none) becomes the active
     * network and takes the data of the provided network.
     *
     * If the provided network is null, nothing will be done.
     *
     * @param network
     */
    private void updateActiveNetwork(WiFiNetwork actualNet, WiFiNetwork network, EnumConnectionStatus connStatus) {
        if (network == null)
            return;
        
        // With an actualNet, that object is changed in place by copy, so holders of the same
        // reference see the new data. Otherwise the provided object becomes active and copies onto
        // itself.
        mNetwork = (actualNet == null) ? network : actualNet;
        mNetwork.copy(network);
    }
    
    void resetNetwork(WiFiNetwork network) {
    	mNetwork = network;
    }

    public WiFiNetwork getNetwork() {
        return mNetwork;
    }

    public EnumConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public EnumConnectionStatus getConStatus() {
        return mConStatus;
    }

    public Object getExtras() {
        return mExtras;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ActiveNetwork: ").append((mNetwork != null) ? mNetwork.mSsid : "null");
        buffer.append(",").append(" ConnectionMode: ").append(mConnectionMode);
        buffer.append(",").append(String.format(" StatusCode: %d", mStatusCode));
        return buffer.toString();
    }

}
