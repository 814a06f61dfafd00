package com.sollevel.jsonlog.network;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.jsonlog.JsonLogConstants;

/**
 * Static logger for the network-characterization flow (one transaction per scan). Lines are
 * tagged with the current transaction id. createInstance must run before incrementCounter, which
 * reads the saved counter through mContext.
 */
public class Log {

    private static String mTransactionId = "";
    private static Context mContext;

    /**
     * Generates compound string for transaction-id
     */
    public static synchronized void incrementCounter() {
        int networkLogCounter = ApplicationPrefs.getInstance(mContext).getNetworkLogCounter();
        ++networkLogCounter;
        ApplicationPrefs.getInstance(mContext).addNetworkLogCounter(networkLogCounter);
        mTransactionId = JsonLogConstants.TransactionFlow.NETWORK_CHARACTERIZATION.toString() + networkLogCounter;
    }

    private static void logger(int nLogLevel, String strTAG, Object... messages) {
        String mesg = com.sollevel.util.Log.getConcatenatedString(messages);
        com.sollevel.util.Log.log(nLogLevel, strTAG, mTransactionId, mesg);
    }

    /**
     * Logs error messages
     *
     * @param strTAG
     * @param mesgs
     */
    public static void e(String strTAG, Object... mesgs) {
        logger(android.util.Log.ERROR, strTAG, mesgs);
    }

    /**
     * Logs info messages
     *
     * @param strTAG
     * @param mesgs
     */
    public static void i(String strTAG, Object... mesgs) {
        logger(android.util.Log.INFO, strTAG, mesgs);
    }

    /**
     * Logs debugging messages
     *
     * @param strTAG
     * @param mesgs
     */
    public static void d(String strTAG, Object... mesgs) {
        logger(android.util.Log.DEBUG, strTAG, mesgs);
    }

    /**
     * Logs verbose messages
     *
     * @param strTAG
     * @param mesgs
     */
    public static void v(String strTAG, Object... mesgs) {
        logger(android.util.Log.VERBOSE, strTAG, mesgs);
    }

    public static void createInstance(Context pContext) {
        mContext = pContext;
    }

}
