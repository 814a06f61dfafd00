/*
 * Static logger for the activation flow that stamps every message with a transaction id built from
 * a counter kept in ApplicationPrefs. createInstance must run first, because incrementCounter and
 * collectLog reach ApplicationPrefs and JsonLogCollector through the stored Context. A flow calls
 * incrementCounter to start a transaction and logs through the level methods, which forward to
 * com.sollevel.util.Log with the current id. It ends with collectLog, which hands the id to
 * JsonLogCollector and clears it.
 */
package com.sollevel.jsonlog.activation;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.jsonlog.JsonLogCollector;
import com.sollevel.jsonlog.JsonLogConstants;
import com.sollevel.util.Util;

public class Log {

    /**
     * Holds null until incrementCounter or resetTransactionId first runs, so messages logged
     * before then carry a null id.
     */
    private static String mTransactionId;
    private static Context mContext;

    /**
     * Generates compound string for transaction-id
     */
    public static synchronized void incrementCounter() {
        // The read, increment and write-back run under the class lock, so two callers of this
        // method cannot interleave them; for example a stored 4 becomes 5, 5 is saved, and the id
        // is the ACTIVATION constant's string followed by 5.
        int activationLogCounter = ApplicationPrefs.getInstance(mContext).getActivationLogCounter();
        ++activationLogCounter;
        ApplicationPrefs.getInstance(mContext).addActivationLogCounter(activationLogCounter);
        mTransactionId = JsonLogConstants.TransactionFlow.ACTIVATION.toString() + activationLogCounter;
    }

    private static void logger(int nLogLevel, String strTAG, Object... messages) {
        com.sollevel.util.Log.log(nLogLevel, strTAG, mTransactionId, messages);
    }

    public static void collectLog() {
        // Clearing after collection means messages logged before the next incrementCounter carry
        // an empty id.
        JsonLogCollector.getInstance(mContext).collectLogs("activation", mTransactionId);
        resetTransactionId();
    }

    /**
     * Sets the transaction id to empty string
     */
    public static void resetTransactionId(){
        mTransactionId = "";
    }

    public static String getTransactionId() {
        return mTransactionId;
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
     * Logs warning messages
     *
     * @param strTAG
     * @param mesgs
     */
    public static void w(String strTAG, Object... mesgs) {
        logger(android.util.Log.WARN, strTAG, mesgs);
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

    public static void i(int filter, String strTAG, Object... mesgs) {
        // Joins the messages, runs the text through Util.getLogFilteredString with the filter, and
        // passes both the result and the filter on, with no isLoggable check, unlike d(int, ...).
        String logMessage = com.sollevel.util.Log.getConcatenatedString(mesgs);
        String encryptedString = Util.getLogFilteredString(logMessage, filter);
        com.sollevel.util.Log.log(android.util.Log.INFO, strTAG, mTransactionId, encryptedString, filter);
    }

    public static void d(int filter, String strTAG,  Object... mesgs) {
        // Joining and filtering are skipped entirely when debug output is off.
        if (com.sollevel.util.Log.isLoggable(android.util.Log.DEBUG)) {
            String logMessage = com.sollevel.util.Log.getConcatenatedString(mesgs);
            String encryptedString = Util.getLogFilteredString(logMessage, filter);
            com.sollevel.util.Log.log(android.util.Log.DEBUG, strTAG, mTransactionId, encryptedString, filter);
        }
    }

    public static void createInstance(Context pContext) {
        // Must be called before incrementCounter or collectLog, which pass this Context on.
        mContext = pContext;
    }

}
