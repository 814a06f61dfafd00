package com.sollevel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.sollevel.permissions.RuntimePermissionHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Log class to simplify the logging interface and standardize how to use the
 * logging library.
 *
 */
public class Log
{

    /**
     * Priority constant for the println method; use Log.d.
     */
    public static final int DEBUG = android.util.Log.DEBUG;
    /**
     * Priority constant for the println method; use Log.i.
     */
    public static final int INFO = android.util.Log.INFO;
    /**
     * Priority constant for the println method; use Log.v.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;
    /**
     * Priority constant for the println method; use Log.w.
     */
    public static final int WARN = android.util.Log.WARN;
    /**
     * Priority constant for the println method; use Log.a.
     */
    public static final int ASSERT = android.util.Log.ASSERT;
    /**
     * Priority constant for the println method; use Log.e.
     */
    public static final int ERROR = android.util.Log.ERROR;
    /**
     * Priority constant (out of range), use to suppress logging; use Log.s.
     */
    public static final int SUPPRESS = ASSERT + 1;
    /**
     * Priority contant to filter out secure content; use Log.i(int, String, Object...).
     */
    public static final int FILTER_ENCRYPTED = 1;
    /**
     * Priority contant to filter out secure content; use Log.i(int, String, Object...).
     */
    public static final int FILTER_HASH = 2;

    /**
     * Priority contant to filter out secure content; use Log.i(int, String, Object...).
     */
    public static final int FILTER_COMPRESSED = 3;

    public static final String OLD_LOGS_DELETED = "old_logs_deleted";
    private static final String TAG = "OM.Log";
    private static TextToSpeech mTts;
    private static iPassFile mCcurrentLog;
    private static iPassFile mCcurrentTSLog;
    private static iPassFile mOldLog;
    private static iPassFile mOldTSLog;
    private static PrintWriter mFw = null;
    private static PrintWriter mTSFw = null;
    private static Context mContext = null;
    public static String LOG1 = "log1.json";
    public static String LOG2 = "log2.json";
    public static String TEMP_LOG1 = "temp_log1.json";
    public static String TEMP_LOG2 = "temp_log2.json";
    public static String TEMP_TS_LOG1 = "temp_ts_log1.json";
    public static String TEMP_TS_LOG2 = "temp_ts_log2.json";
    public static String TROUBLESHOOT1 = "troubleshoot1.json";
    public static String TROUBLESHOOT2 = "troubleshoot2.json";
    private static int mLogLevel = Log.DEBUG;
    private static int mCount = 0;
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
    private static int mTSCount = 0;

    /**
     * Create and initialize the log files, for both om and troubleshooting
     *
     * @param ctx context used to locate the log directory
     * @param isMainProcess whether the troubleshooting log is opened as well
     */
    public static void createInstance(Context ctx, boolean isMainProcess)
    {
        // mContext is kept for setLogLevel's speech engine and the temp-file methods, so those
        // must not run before createInstance.
        mContext = ctx;
        com.sollevel.jsonlog.connection.Log.createInstance(ctx);
        com.sollevel.jsonlog.activation.Log.createInstance(ctx);
        com.sollevel.jsonlog.network.Log.createInstance(ctx);
        DeviceEventLog.createInstance(ctx);
        // The om log is opened before the troubleshooting log because failures while opening the
        // latter are reported through e(), which writes to the om log.
        openLogFile(ctx);
        // Create the troubleshooting log in the main process only!!
        if (isMainProcess)
        {
            openTroubleShootLogFile(ctx);
        }
    }

    /**
     * Open the troubleshooting log.
     *
     * @param context
     */
    private static void openTroubleShootLogFile(Context context)
    {
        File logDir = context.getDir("LOG", Context.MODE_PRIVATE);
        iPassFile log1 = new iPassFile(logDir + "/" + TROUBLESHOOT1);
        iPassFile log2 = new iPassFile(logDir + "/" + TROUBLESHOOT2);
        try {
            // A missing file reports lastModified 0, so the newer existing file becomes current;
            // with neither present, or equal times, the first file wins.
            if (log1.lastModified() >= log2.lastModified()) {
                mCcurrentTSLog = log1;
                mOldTSLog = log2;
            }
            else {
                mCcurrentTSLog = log2;
                mOldTSLog = log1;
            }
            // Append mode lets a restart continue the file chosen above.
            mTSFw = new PrintWriter(new FileWriter(mCcurrentTSLog, true));
        }
        catch (Exception ex)
        {
            // Reported through e(), so this lands in the om log when that writer is open.
            e(TAG, "Error opening troubleshoot log file " + ex.getMessage());
        }
    }

    /**
     * Open the om log file. There are two om log files, log1.json and log2.json.
     * The newest one is the current one.
     *
     * @param context context used to locate the log directory.
     */
    private static void openLogFile(Context context)
    {
        File logDir = context.getDir("LOG", Context.MODE_PRIVATE);
        iPassFile log1 = new iPassFile(logDir + "/" + LOG1);
        iPassFile log2 = new iPassFile(logDir + "/" + LOG2);
        try
        {
            // Same newest-wins choice as the troubleshooting log; a tie or two missing files picks
            // LOG1.
            if (log1.lastModified() >= log2.lastModified())
            {
                mCcurrentLog = log1;
                mOldLog = log2;
            } else
            {
                mCcurrentLog = log2;
                mOldLog = log1;
            }
            mFw = new PrintWriter(new FileWriter(mCcurrentLog, true));
        } catch (Exception e)
        {
            // Logcat only, since the file writer may still be null here.
            android.util.Log.e(TAG, "Error opening log file " + e.getMessage());
        }

        // Delete old log files, do not allow exception
        try
        {
            // Kept in its own try so a failure here cannot affect the writer opened above.
            deleteOldLogFiles(context);
        } catch (Exception e)
        {
            android.util.Log.e(TAG, "Error deleting old log files " + e.getMessage());
        }
    }

    /**
     * Set the log level to the specified value.
     *
     * @param logLevel one of the integer constants defined in the Log class.
     */
    public static void setLogLevel(int logLevel)
    {
        // The change is logged at INFO after it takes effect, so it is not recorded when the new
        // level is WARN or higher.
        mLogLevel = logLevel;
        i(TAG, "setting log level to " + Integer.toString(mLogLevel));
        // If log level is verbose, TTS is enabled!
        if (mLogLevel == VERBOSE)
        {
            if (mTts != null)
            {
                mTts.shutdown();
            }
            // The engine initializes asynchronously; pitch and rate are applied only once onInit
            // reports success.
            mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener()
            {

                @Override
                public void onInit(int status)
                {
                    if (status == TextToSpeech.SUCCESS)
                    {
                        mTts.setPitch(1.2f);
                        mTts.setSpeechRate(0.8f);
                    }
                }
            });
        } else
        {
            // The engine is shut down but the field is kept; speak() checks the level first, so it
            // is not used again until VERBOSE creates a new one.
            if (mTts != null)
            {
                mTts.shutdown();
            }
        }
    }

    /**
     * Get the current log level.
     *
     * @return one of the integer constants defined in the Log class.
     */
    public static int getLogLevel()
    {
        return mLogLevel;
    }

    /**
     * Pushes buffered om lines to disk; does nothing when the file never opened or was closed.
     */
    public static void flush()
    {
        if (mFw != null)
        {
            mFw.flush();
        }
    }

    public static void flushTS()
    {
        if (mTSFw != null)
        {
            mTSFw.flush();
        }
    }
    
    public static void close()
    {
        if (mFw != null)
        {
            try
            {
                // The troubleshooting writer is closed first because closeTS reports errors
                // through e(), which still needs the om writer.
                closeTS();
                mFw.flush();
                mFw.close();
            } catch (Exception e)
            {
                android.util.Log.e(TAG, e.getMessage());
            }
            // Cleared even when closing threw, so later entries go to logcat only, with a "File
            // handle is null" notice.
            mFw = null;
        }
    }

    private static void closeTS()
    {
        if (mTSFw != null)
        {
            try
            {
                mTSFw.flush();
                mTSFw.close();
            } catch (Exception ex)
            {
                e(TAG, ex.getMessage());
            }
            // Cleared even on failure so logTS stops writing to this file.
            mTSFw = null;
        }
    }
    
    /**
     * Description : Since there are many places in the code wherein Log class is used with multiple objects along with some strings.
     * Calls to Concatenate these objects as a string is repetitively done. This is centralized to a common function.
     * @param msgs
     * @return concatenated string of all parameters
     */
    public static String getConcatenatedString(Object ... msgs){
        // Every item, including the last, is followed by one space, and null items print as
        // "<null>": ("ip", null, 3) gives "ip <null> 3 ".
        StringBuilder strBuilder = new StringBuilder();
        if (msgs != null){
            for (Object args : msgs)
            {
                if (args != null)
                {
                    strBuilder.append(args).append(" ");
                } else
                {
                    strBuilder.append("<null>").append(" ");
                }
            }
        } else{
            // A null array yields "<null> " rather than an empty string.
            strBuilder.append("<null>").append(" ");        
        }
        return strBuilder.toString();
    }

    /**
     * Assert level logging.
     *
     * @param tag a general string that this entry is associated with.
     * @param msgs A list of objects to be logged.
     */
    public static void a(String tag, Object... msgs)
    {
        log(ASSERT, tag, "", msgs);
    }

    /**
     * Error level logging.
     *
     * @param tag a general string that this entry is associated with.
     * @param msgs A list of objects to be logged.
     */
    public static void e(String tag, Object... msgs)
    {
        log(ERROR, tag, "", msgs);
    }

    /**
     * Warning level logging.
     *
     * @param tag a general string that this entry is associated with.
     * @param msgs A list of objects to be logged.
     */
    public static void w(String tag, Object... msgs)
    {
        log(WARN, tag, "", msgs);
    }

    /**
     * Info level logging.
     *
     * @param tag a general string that this entry is associated with.
     * @param msgs A list of objects to be logged.
     */
    public static void i(String tag, Object... msgs)
    {
        log(INFO, tag, "", msgs);
    }

    /**
     * Debug level logging.
     *
     * @param tag a general string that this entry is associated with.
     * @param msgs A list of objects to be logged.
     */
    public static void d(String tag, Object... msgs)
    {
        log(DEBUG, tag, "", msgs);
    }

    /**
     * Verbose level logging.
     *
     * @param tag a general string that this entry is associated with.
     * @param msgs A list of objects to be logged.
     */
    public static void v(String tag, Object... msgs)
    {
        log(VERBOSE, tag, "", msgs);
    }

    /**
     * Suppressed level logging.
     *
     * @param tag a general string that this entry is associated with.
     * @param msgs A list of objects to be logged.
     */
    public static void s(String tag, Object... msgs)
    {
        log(SUPPRESS, tag, "", msgs);
    }

    /**
     * UI events level logging.
     *
     * @param tag a general string that this entry is associated with.
     * @param msgs A list of objects to be logged.
     */
    public static void ui(String tag, Object... msgs)
    {
        // Same as i() but the message gets a "<UI> " prefix.
        logui(INFO, tag, "", msgs);
    }

    /**
     * Filtered Info level logging. The message is passed through the given
     * filter.
     *
     * @param filter one of the FILTER_ constants.
     * @param tag a general string that this entry is associated with.
     * @param msgs A list of objects to be logged.
     */
    public static void i(int filter, String tag, Object... msgs)
    {
        // The message is built and filtered even when INFO is below the threshold; log() then
        // drops it.
        String logMessage = getConcatenatedString(msgs);
        String encryptedString = Util.getLogFilteredString(logMessage, filter);        
        log(INFO, tag, "", encryptedString, filter);
    }

    /**
     * Filtered Debug level logging. The message is passed through the given
     * filter.
     *
     * @param filter one of the FILTER_ constants.
     * @param tag a general string that this entry is associated with.
     * @param msgs A list of objects to be logged.
     */
    public static void d(int filter, String tag, Object... msgs)
    {
        // Checking first skips concatenation and filtering when DEBUG entries would be dropped
        // anyway.
        if (Log.isLoggable(Log.DEBUG))
        {
            String logMessage = getConcatenatedString(msgs);            
            String encryptedString = Util.getLogFilteredString(logMessage, filter);
            log(DEBUG, tag, "", encryptedString, filter);
        }
    }

    /**
     * Logs the message to the troubleshoot log.
     *
     * @param tag
     * @param mesgs
     */
    public static void logDiagInfo(String tag, Object... mesgs)
    {
        String logMessage = getConcatenatedString(mesgs);
        // Written only to the troubleshooting log; nothing goes to the om log.
        logTS(INFO, false, tag, "", logMessage);        
    }

    /**
     * Filtered Info level logging. The message is passed through the given
     * filter. Added to critical troubleshoot logs.
     *
     * @param filter one of the FILTER_ constants.
     * @param tag a general string that this entry is associated with.
     * @param mesgs A list of objects to be logged.
     */
    public static void logDiagInfo(int filter, String tag, Object... mesgs)
    {
        String logMessage = getConcatenatedString(mesgs);
        String encryptedString = Util.getLogFilteredString(logMessage, filter);        
        logTS(INFO, false, tag, "", encryptedString, filter);
    }

    /**
     * Logs the message to the om log as well as the troubleshoot log.
     *
     * @param tag
     * @param mesgs
     */
    public static void logDiagInfoEx(String tag, Object... mesgs)
    {
        String logMessage = getConcatenatedString(mesgs);
        // Passing true also sends the message to the om log, which applies its own level check.
        logTS(INFO, true, tag, "", logMessage);        
    }

    public static void logEx(int level, String tag, Object... mesgs)
    {
        String logMessage = getConcatenatedString(mesgs);        
        log(level, tag, "", logMessage);
    }

    public static void speak(String mesg)
    {
        // Speech needs the VERBOSE level and an engine created by setLogLevel(VERBOSE).
        if (mLogLevel <= VERBOSE && mTts != null)
        {
            mTts.speak(mesg, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * Utility method to compute a tag for a given class.
     *
     * @param o object for which to create a tag.
     * @return OM.<class-name> where the <class-name> is the class name of
     * o.
     */
    public static String getTag(Object o)
    {
        // "com.x.Foo" gives "OM.Foo"; a nested class keeps its "$" part, as in "OM.Outer$Inner".
        String className = o.getClass().getName();
        int index = className.lastIndexOf(".");
        if (index != -1)
        {
            className = className.substring(index + 1);
        }
        return "OM." + className;
    }

    /**
     * Maps a log level to a single character.
     *
     * @param level priority
     */
    private static char level2Char(int level)
    {
        // Android levels VERBOSE=2 to ERROR=6 index this string: 2 'v', 3 'd', 4 'i', 5 'w', 6
        // 'E'. ASSERT and SUPPRESS map to '?'; the two leading underscores only pad indices 0 and
        // 1.
        return (level < VERBOSE || level > ERROR) ? '?' : "__vdiwE".charAt(level);
    }

    /**
     * Synchronized on the class like the other writing methods, so entries from different threads
     * do not interleave and the shared date formatter and counters are used by one thread at a
     * time.
     */
    public static synchronized void log(int logLevel, String tag, String transactionId, Object... mesgs)
    {
        if (isLoggable(logLevel))
        {            
            String logMessage = getConcatenatedString(mesgs);
            // Filter 0 means the entry gets no "f" field.
            log(logLevel, tag, transactionId, logMessage, 0);
        }
    }

    public static synchronized void logui(int logLevel, String tag, String transactionId, Object... mesgs)
    {
        if (isLoggable(logLevel))
        {
            String logMessage = getConcatenatedString(mesgs);
            log(logLevel, tag, transactionId, "<UI> " + logMessage, 0);
        }
    }

    public static boolean isLoggable(int logLevel)
    {
        // Rejects levels below the threshold, the SUPPRESS level itself, and everything once the
        // threshold is SUPPRESS; so s() never logs and setLogLevel(SUPPRESS) silences every level,
        // ASSERT included.
        return !(logLevel < mLogLevel || logLevel == SUPPRESS || mLogLevel == SUPPRESS);
    }

    public static synchronized void log(int logLevel, String tag, String transactionId, String mesg,
            int filter)
    {
        try
        {
            if (isLoggable(logLevel))
            {
                /**
                 * An empty message will look blank and make the log hard to
                 * read.
                 */
                if (mesg == null)
                {
                    mesg = "";
                }
                // Log to the log cat
                android.util.Log.println(logLevel, tag, mesg);
                if (mFw != null)
                {
                    JSONObject jsonObjectData = getJSONLogString(logLevel, tag, mesg, transactionId, new Date(), filter);
                    // One JSON object per line with no separator, unlike the troubleshooting log.
                    mFw.println(jsonObjectData);
                    // Runs after every entry so the counter sees each write.
                    doMaintenance();
                } else
                {
                    // Logcat already got the message above; only the file copy is lost.
                    android.util.Log.println(logLevel, "OM", "File handle is null");
                }
            }
        } catch (Exception e)
        {
            // Exceptions never reach the caller; logging failures go to logcat under "OM" with the
            // thread id.
            android.util.Log.println(logLevel, "OM", tag + "(" + Thread.currentThread().getId() + ")"
                    + " log exception " + e.getMessage());
        }
    }

    public static synchronized void logTS(int logLevel, boolean alsoAddToDebug, String tag,
            String transactionId, String mesg)
    {
        logTS(logLevel, alsoAddToDebug, tag, transactionId, mesg, 0);
    }

    public static synchronized void logTS(int logLevel, boolean alsoAddToDebug, String tag,
            String transactionId, String mesg, int filter)
    {
        try
        {
            if (alsoAddToDebug)
            {
                // The om copy goes through the varargs log(), which checks the level on its own,
                // so it is written even when the troubleshooting writer is null.
                log(logLevel, tag, "", mesg);
            }
            // The writer is only opened in the main process; elsewhere this branch, including the
            // logcat line, is skipped.
            if (isLoggable(logLevel) && mTSFw != null)
            {
                /**
                 * An empty message will look blank and make the log hard to
                 * read.
                 */
                if (mesg == null)
                {
                    mesg = "";
                }
                // Always log to log cat!
                android.util.Log.println(logLevel, tag, mesg);
                // Troubleshooting entries are written with a trailing comma, so the file is a
                // comma-separated run of JSON objects rather than one bare object per line like
                // the om log.
                JSONObject jsonObjectData = getJSONLogString(logLevel, tag, mesg, transactionId, new Date(), filter);

                // Re-check the writer before writing to it.
                if (mTSFw != null)
                {
                    // Log to troubleshoot log if level is high enough
                    mTSFw.println(jsonObjectData.toString() + ",");
                    doTSMaintenance();
                }
            }
        } catch (Exception e)
        {
            android.util.Log.println(logLevel, "OM", tag + "(" + Thread.currentThread().getId() + ")"
                    + " log exception " + e.getMessage());
        }
    }

    private static JSONObject getJSONLogString(int level, String tag, String msg, String transactionId, Date date, int filterLevel)
            throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        // Timestamp reads "<zone> yyyy/MM/dd HH:mm:ss.SSS"; the zone is the short English name,
        // the daylight-time one only while daylight time is in effect, and the US locale keeps
        // digits ASCII.
        String timeStamp = TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(date), TimeZone.SHORT, Locale.ENGLISH)
                + " " + mDateFormat.format(date);
        jsonObject.put("d", timeStamp);   //date
        // Category is "pid-thread-level-tag", for example "1234-57-d-OM.NaiString".
        String threadId = android.os.Process.myPid() + "-" + Thread.currentThread().getId() + "-"
                + level2Char(level) + "-" + tag;

        // Only the three FILTER_ values add an "f" marker (E, H or C); 0 or any other value leaves
        // it out.
        if (filterLevel != 0)
        {
            if (filterLevel == FILTER_ENCRYPTED)
            {
                jsonObject.put("f", getObfuscationLevel(FILTER_ENCRYPTED));
            }
            else if (filterLevel == FILTER_HASH)
            {
                jsonObject.put("f", getObfuscationLevel(FILTER_HASH));
            }
            else if (filterLevel == FILTER_COMPRESSED)
            {
                jsonObject.put("f", getObfuscationLevel(FILTER_COMPRESSED));
            }
        }
        jsonObject.put("c", threadId);  //category

        // Recorded only when non-empty; the level methods in this class always pass "".
        if (!StringUtil.isNullOrEmpty(transactionId))
        {
            jsonObject.put("t", transactionId); //transactionId
        }

        jsonObject.put("l", msg); // log message
        return jsonObject;
    }

    private static String getObfuscationLevel(int filterLevel)
    {
        // Unknown values give "?", though getJSONLogString only calls this with the three known
        // filters.
        String levelStr = "?";
        switch (filterLevel)
        {
            case FILTER_ENCRYPTED:
                levelStr = "E";
                break;
            case FILTER_HASH:
                levelStr = "H";
                break;
            case FILTER_COMPRESSED:
                levelStr = "C";
                break;
        }
        return levelStr;
    }

    private static void doTSMaintenance() throws IOException
    {
        // Size is checked every 100th entry, after a flush so length() counts buffered lines; the
        // file can pass 1,000,000 bytes by up to 99 entries before rotating.
        mTSCount++;
        if ((mTSCount % 100) == 0)
        {
            // flush
            mTSFw.flush();

            // switch logs once the file grows to 1Mbyte
            if (mCcurrentTSLog.length() > 1000000)
            {
                // After the swap the older file is reopened with append false, which truncates it;
                // the pair bounds the troubleshooting log to about 2 MB.
                mTSFw.close(); // close the old  log
                // swap log files
                iPassFile temp = mCcurrentTSLog;
                mCcurrentTSLog = mOldTSLog;
                mOldTSLog = temp;
                // open new current log
                mTSFw = new PrintWriter(new FileWriter(mCcurrentTSLog, false));
            }
        }
    }

    public static synchronized void createTempLogFiles()
    {
        // Flushed first so buffered lines are in the file before it is renamed away.
        Log.flush();
        // rename current files and delete them so om logging does not interfere
        String logDir = mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        renameAndDelete(logDir, LOG1, TEMP_LOG1);
        renameAndDelete(logDir, LOG2, TEMP_LOG2);
        // reset count
        mCount = 0;
        if (mFw != null)
        {
            mFw.close();
        }
        // create new log files
        createLogFiles();
    }

    private static void createLogFiles()
    {
        String logDir = mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        // Starts over with LOG1 current and LOG2 as the file to rotate into, whatever their
        // timestamps.
        mCcurrentLog = new iPassFile(logDir + File.separator + LOG1);
        mOldLog = new iPassFile(logDir + File.separator + LOG2);
        try
        {
            mFw = new PrintWriter(new FileWriter(mCcurrentLog, true));
        } catch (IOException e)
        {
            e(TAG, e.getMessage());
        }
    }

    /**
     * Temporarily move the current troubleshoot log files and create a new
     * troubleshoot log file.
     */
    public static synchronized void createTempTSLogFiles()
    {
        // Flushed first so buffered lines are in the file before it is renamed away.
        Log.flushTS();
        // rename current files and delete them so om logging does not interfere
        String logDir = mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        renameAndDelete(logDir, TROUBLESHOOT1, TEMP_TS_LOG1);
        renameAndDelete(logDir, TROUBLESHOOT2, TEMP_TS_LOG2);
        // reset count
        mTSCount = 0;
        if (mTSFw != null)
        {
            mTSFw.close();
        }
        // create new log files
        createTSLogFiles();
    }

    private static void createTSLogFiles()
    {
        String logDir = mContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        mCcurrentTSLog = new iPassFile(logDir + File.separator + TROUBLESHOOT1);
        mOldTSLog = new iPassFile(logDir + File.separator + TROUBLESHOOT2);
        try
        {
            mTSFw = new PrintWriter(new FileWriter(mCcurrentTSLog, true));
        } catch (IOException e)
        {
            e(TAG, e.getMessage());
        }
    }

    private static void renameAndDelete(String logDir, String srcName, String dstName)
    {
        File oldFile = new File(logDir + File.separator + srcName);
        if (oldFile.exists())
        {
            // If the rename fails, the delete still removes the source; after a successful rename
            // the old path no longer exists and the delete finds nothing.
            oldFile.renameTo(new File(logDir + File.separator + dstName));
            oldFile.delete();
        }
    }

    private static synchronized void doMaintenance() throws IOException
    {
        // Same 100-entry cadence as doTSMaintenance, but the om log rotates past 2,000,000 bytes,
        // so the pair holds about 4 MB.
        mCount++;
        if ((mCount % 100) == 0)
        {
            // flush
            mFw.flush();

            // switch logs once the file grows to ~2Mbyte
            if (mCcurrentLog.length() > 2000000)
            {
                // The swapped-in file is reopened with append false below, so its old contents are
                // discarded.
                mFw.close(); // close the old  log
                // swap log files
                iPassFile temp = mCcurrentLog;
                mCcurrentLog = mOldLog;
                mOldLog = temp;
                // open new current log
                mFw = new PrintWriter(new FileWriter(mCcurrentLog, false));
            }
        }
    }


    public static String getStackTraceString(Exception e)
    {
        return android.util.Log.getStackTraceString(e);
    }

    public static String getFilteredLogLines(String searchString) throws Exception
    {
        // Flushed so lines still buffered in the writer can be found.
        flush();
        // Only the current file is searched; lines already in the older file are not returned.
        File[] files = new File[]{mCcurrentLog};
        StringBuilder filteredLog = new StringBuilder();
        for (File f : files)
        {
            getLinesFromFile(searchString, f, filteredLog);
        }

        return filteredLog.toString();
    }

    private static void getLinesFromFile(String s, File f, StringBuilder filteredLog)
            throws IOException
    {
        // A null builder reads nothing.
        if (filteredLog != null)
        {
            int i = 0;
            BufferedReader reader = new BufferedReader(new FileReader(f));
            try
            {
                String str;
                while ((str = reader.readLine()) != null)
                {
                    i++;
                    // An empty search string matches every line.
                    if (s.isEmpty() || str.contains(s))
                    {
                        filteredLog.append(str + "\n");
                    }
                    if (i % 100 == 0)
                    {
                        // Gives other threads a turn every 100 lines while a large file is read.
                        Thread.yield();
                    }
                }
            } finally
            {
                reader.close();
            }
        }
    }

    // Deletes legacy log files once, and the zip archives on external storage
    private static void deleteOldLogFiles(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Legacy files are removed once, tracked by this preference; the zip archives below are
        // deleted on every start that has storage permission.
        boolean logsDeleted = prefs.getBoolean(OLD_LOGS_DELETED, false);
        String path = null;
        if (!logsDeleted)
        {
            path = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
            deleteLogFile(path + File.separator + "om1.txt");
            deleteLogFile(path + File.separator + "om2.txt");
            deleteLogFile(path + File.separator + "ds1.txt");
            deleteLogFile(path + File.separator + "ds2.txt");
            deleteLogFile(path + File.separator + "troubleshoot1.LOG");
            deleteLogFile(path + File.separator + "troubleshoot2.LOG");
            deleteLogFile(path + File.separator + "ConnectionInfo");
            deleteLogFile(path + File.separator + "OMDiagnostic.xml");

            // update preferences i.e. old logs are deleted 
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(OLD_LOGS_DELETED, true);
            // commit writes synchronously, so the flag is stored before startup continues.
            prefsEditor.commit();
        }
        RuntimePermissionHelper runtimePermissionHelper = RuntimePermissionHelper.getInstance(context);
        if (runtimePermissionHelper.hasStoragePermission())
        {
            iPassFile logfile;
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
            try
            {
                logfile = new iPassFile(path + File.separator + "Logs.zip");
                logfile.delete();
                
                logfile = new iPassFile(path + File.separator + "OM.zip");
                logfile.delete();
            } catch (Exception e)
            {
                e(TAG, e.getMessage());
            }
        }
    }

    private static void deleteLogFile(String logFilePath)
    {
        try
        {
            iPassFile logfile = new iPassFile(logFilePath);
            // Errors are logged, never thrown, so one failed deletion does not stop the rest.
            if (logfile.exists())
            {
                logfile.delete();
            }
        } catch (Exception e)
        {
            e(TAG, e.getMessage());
        }

    }
}
