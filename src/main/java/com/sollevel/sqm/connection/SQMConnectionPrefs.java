/*
 * Keeps a single pending stop-record string in a private shared-preferences file, so that the stop
 * record of an open session can be rewritten while it is connected and flushed later if the
 * session never reaches a normal end. Saving overwrites the one key, and clearing removes it.
 */
package com.sollevel.sqm.connection;

import android.content.Context;
import android.content.SharedPreferences;

class SQMConnectionPrefs {
    private static final String TAG = "SMC.SQMConnectionPrefs";

    private static final String SQM_PREFS = "sqm_prefs";

    private static final String SQM_STOP_RECORD = "stop_record";

    static void saveSQMStopRecord(String stopRecord, Context context) {
        
        // we write the sqm stop record in the preferences in case a crash or some thing
        // happens even before DISCONNECT state is reached
        SharedPreferences sqmPref = context.getSharedPreferences(SQM_PREFS, Context.MODE_PRIVATE);
        
        if (sqmPref != null) {
            SharedPreferences.Editor editor = sqmPref.edit();
            editor.putString(SQM_STOP_RECORD, stopRecord);
            // commit writes synchronously, so the record is stored before the caller goes on.
            editor.commit();
        }
    }

    static String getSQMStopRecord(Context context) {
        SharedPreferences sqmPref = context.getSharedPreferences(SQM_PREFS, Context.MODE_PRIVATE);
        if (sqmPref != null)
            return sqmPref.getString(SQM_STOP_RECORD, null);
        
        return null;
    }
    
    static void clearSQMStopRecord(Context context) {
        SharedPreferences sqmPref = context.getSharedPreferences(SQM_PREFS, Context.MODE_PRIVATE);
        if(sqmPref != null) {
            SharedPreferences.Editor editor = sqmPref.edit();
            editor.remove(SQM_STOP_RECORD);
            editor.commit();
        }
    }
}
