package com.sollevel.sqm;

import android.content.Context;

/**
 * A record SQMDataCollector can filter and write to disk.
 */
public interface SQMRecord
{
    /**
     * The record as the XML text written to the file, or null when it cannot be formatted.
     */
    String getFormattedRecord(Context context);

    /**
     * Path of the file the record is written to.
     */
    String getFileName(Context context);

    /**
     * Path of the debug copy; ".txt" is appended to it.
     */
    String getSQMLogFileName(Context context);

    String getAtrributeValue(String attribute);

    /**
     * True to append to the file, false to overwrite it.
     */
    boolean appendFile();

    /**
     * Record type that SQM filters are matched against.
     */
    String getRecType();

    void setRecType(String recType);

    String getSubRecType();

    void setSubRecType(String subRecType);

    boolean containsAttribute(String attribute);
}
