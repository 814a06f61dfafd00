/*
 * Static logger for the connection flow that tags each message with a transaction id built from a
 * counter kept in ApplicationPrefs; createInstance must supply the Context before incrementCounter
 * or collectLog run. Level methods join their arguments into one string and send it to
 * com.sollevel.util.Log. The filter variants first pass the text through
 * Util.getLogFilteredString, and the logDiagInfo variants use logTS instead of log. collectLog
 * ends a transaction only for networks flagged as identified, handing a clone of the accumulator
 * to JsonLogCollector and clearing the id.
 */
package com.sollevel.jsonlog.connection;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.jsonlog.JsonLogCollector;
import com.sollevel.jsonlog.JsonLogConstants;
import com.sollevel.util.Util;

public class Log {

    /**
     * Starts empty, so messages logged before the first incrementCounter carry an empty id rather
     * than null.
     */
    private static String mTransactionId = "";
    private static Context mContext;

    /**
     * Generates compound string for transaction-id
     */
    public static synchronized int incrementCounter() {
        // Read, increment and write-back run under the class lock; for example a stored 9 becomes
        // 10, 10 is saved, and the id is the CONNECTION constant's string followed by 10.
        int connectionLogCounter = ApplicationPrefs.getInstance(mContext).getConnectionLogCounter();
        ++connectionLogCounter;
        ApplicationPrefs.getInstance(mContext).addConnectionLogCounter(connectionLogCounter);
        mTransactionId = JsonLogConstants.TransactionFlow.CONNECTION.toString() + connectionLogCounter;
        // The return value is always 0; the new id is available only through getTransactionId.
        return 0;
    }

    private static void logger(int nLogLevel, String strTAG, Object... messages) {
        // The public level methods already join their arguments, so here the array holds that one
        // joined string.
        String mesg = com.sollevel.util.Log.getConcatenatedString(messages);
        com.sollevel.util.Log.log(nLogLevel, strTAG, mTransactionId, mesg);
    }

    private static void loggerTs(int nLogLevel, boolean bLastLog, String strTAG, Object... messages) {
        String mesg = com.sollevel.util.Log.getConcatenatedString(messages);
        // Goes to logTS rather than log, passing bLastLog through unchanged.
        com.sollevel.util.Log.logTS(nLogLevel, bLastLog, strTAG, mTransactionId, mesg);
    }

    public static void collectLog(String ssid, String bssid, OMAccumulator OMLog,
                                  EnumConnectionStatus connectionStatus, boolean ipassIdentifiedNetwork, int connectionStatusCode) {
        // For any other network nothing is collected and the id is kept, so later messages still
        // carry it.
        if (ipassIdentifiedNetwork) {
            i("ConnectionLog", "SQM ConnectionStatusCode=" + connectionStatusCode);
            // True for LOGIN_FAILED and for LOGIN_SUCCESS, false for every other status.
            boolean isLoginFailed = (connectionStatus == EnumConnectionStatus.LOGIN_FAILED)
                    || (connectionStatus == EnumConnectionStatus.LOGIN_SUCCESS);

            // Hands over OMLog.clone() rather than OMLog itself, so OMLog must be non-null
            // whenever the network is flagged as identified.
            JsonLogCollector.getInstance(mContext).collectLogs("connection", mTransactionId, ssid, bssid,
                    OMLog.clone(), isLoginFailed, true);

            resetTransactionId();
        }
    }

    public static String getTransactionId() {
        return mTransactionId;
    }

    /**
     * Sets the transaction id to empty string
     */
    public static void resetTransactionId(){
        mTransactionId = "";
    }

    /**
     * Logs assert messages
     * @param strTAG
     * @param mesgs
     */
    public static void a(String strTAG, Object... mesgs) {
        String mesg = com.sollevel.util.Log.getConcatenatedString(mesgs);
        logger(android.util.Log.ASSERT, strTAG, mesg);
    }

    /**
     * Logs Error messages
     * @param strTAG
     * @param mesgs
     */
    public static void e(String strTAG, Object... mesgs) {
        String mesg = com.sollevel.util.Log.getConcatenatedString(mesgs);
        logger(android.util.Log.ERROR, strTAG, mesg);
    }

    /**
     * Logs Warning messages
     * @param strTAG
     * @param mesgs
     */
    public static void w(String strTAG, Object... mesgs) {
        String mesg = com.sollevel.util.Log.getConcatenatedString(mesgs);
        logger(android.util.Log.WARN, strTAG, mesg);
    }

    /**
     * Logs info messages
     * @param strTAG
     * @param mesgs
     */
    public static void i(String strTAG, Object... mesgs) {
        String mesg = com.sollevel.util.Log.getConcatenatedString(mesgs);
        logger(android.util.Log.INFO, strTAG, mesg);
    }

    /**
     * Logs debugging messages
     * @param strTAG
     * @param mesgs
     */
    public static void d(String strTAG, Object... mesgs) {
        String mesg = com.sollevel.util.Log.getConcatenatedString(mesgs);
        logger(android.util.Log.DEBUG, strTAG, mesg);
    }

    /**
     * Logs verbose messages
     * @param strTAG
     * @param mesgs
     */
    public static void v(String strTAG, Object... mesgs) {
        String mesg = com.sollevel.util.Log.getConcatenatedString(mesgs);
        logger(android.util.Log.VERBOSE, strTAG, mesg);
    }

    public static void s(String strTAG, Object... mesgs) {
        String mesg = com.sollevel.util.Log.getConcatenatedString(mesgs);
        // Uses the raw level 8, which is above android.util.Log.ASSERT (7) and matches none of
        // Android's named priorities.
        logger(8, strTAG, mesg);
    }

    /**
     * Logs UI actions
     */
    public static void ui(String strTAG, Object message) {
        String mesg = com.sollevel.util.Log.getConcatenatedString(message);
        // The fixed "<UI> " prefix marks UI actions within the same stream as the other INFO
        // messages.
        logger(android.util.Log.INFO, strTAG, "<UI> " + mesg);
    }

    public static void logDiagInfo(String strTAG, Object... mesgs) {
        String mesg = com.sollevel.util.Log.getConcatenatedString(mesgs);
        // Both logDiagInfo forms pass bLastLog false and both logDiagInfoEx forms pass true; that
        // is their only difference.
        loggerTs(android.util.Log.INFO, false /*bLastLog*/, strTAG, mesg);
    }

    public static void logDiagInfo(int filter, String strTAG, Object... mesgs){
        String logMessage = com.sollevel.util.Log.getConcatenatedString(mesgs);
        // Like i(int, ...) but through logTS: the joined text is filtered with the filter value,
        // and the filter is passed on as well.
        String encryptedString = Util.getLogFilteredString(logMessage, filter);
        com.sollevel.util.Log.logTS(android.util.Log.INFO, false /*bLastLog*/, strTAG, mTransactionId, encryptedString, filter);
    }

    public static void logDiagInfoEx(String strTAG, Object... mesgs) {
        String mesg = com.sollevel.util.Log.getConcatenatedString(mesgs);
        loggerTs(android.util.Log.INFO, true /*bLastLog*/, strTAG, mesg);
    }

    public static void logDiagInfoEx(int filter, String strTAG, Object... mesgs){
        String logMessage = com.sollevel.util.Log.getConcatenatedString(mesgs);
        String encryptedString = Util.getLogFilteredString(logMessage, filter);
        com.sollevel.util.Log.logTS(android.util.Log.INFO, true /*bLastLog*/, strTAG, mTransactionId, encryptedString, filter);
    }

    public static void i(int filter, String strTAG,  Object... mesgs){
        // The filter variants of i, d, v and e share this pattern, and none checks isLoggable
        // before joining and filtering, unlike the activation d(int, ...).
        String logMessage = com.sollevel.util.Log.getConcatenatedString(mesgs);
        String encryptedString = Util.getLogFilteredString(logMessage, filter);
        com.sollevel.util.Log.log(android.util.Log.INFO, strTAG, mTransactionId, encryptedString, filter);
    }

    public static void d(int filter, String strTAG,  Object... mesgs){
        String logMessage = com.sollevel.util.Log.getConcatenatedString(mesgs);
        String encryptedString = Util.getLogFilteredString(logMessage, filter);
        com.sollevel.util.Log.log(android.util.Log.DEBUG, strTAG, mTransactionId, encryptedString, filter);
    }

    public static void v(int filter, String strTAG,  Object... mesgs){
        String logMessage = com.sollevel.util.Log.getConcatenatedString(mesgs);
        String encryptedString = Util.getLogFilteredString(logMessage, filter);
        com.sollevel.util.Log.log(android.util.Log.VERBOSE, strTAG, mTransactionId, encryptedString, filter);
    }

    public static void e(int filter, String strTAG,  Object... mesgs){
        String logMessage = com.sollevel.util.Log.getConcatenatedString(mesgs);
        String encryptedString = Util.getLogFilteredString(logMessage, filter);
        com.sollevel.util.Log.log(android.util.Log.ERROR, strTAG, mTransactionId, encryptedString, filter);
    }

    public static void flush(){
        // Only flush is called here, not flushTS, which LogHelper calls alongside it.
        com.sollevel.util.Log.flush();
    }

    public static void createInstance(Context pContext) {
        // Must run before incrementCounter or collectLog, which use this Context.
        mContext = pContext;
    }

}
