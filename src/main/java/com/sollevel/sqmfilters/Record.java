package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMHashtable;
import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQM filter settings for one record type, as read from the SQMFilters file: whether the
 * type (or some of its sub types) is recorded at all, and the field rules applied before a
 * record of that type is written. Named like its package's use in SQMFilters; it is not
 * java.lang.Record.
 */
public class Record
{
    private final String mType;
    private boolean mRecordingDisabled;
    private final List<String> mDisabledSubTypes = new ArrayList<String>();
    private final List<Filter> mFilters = new ArrayList<Filter>();

    public Record(String type)
    {
        mType = type;
    }

    public String getType()
    {
        return mType;
    }

    /**
     * Turns recording of this type off; with a sub type (e.g. "wifi") only records of that sub
     * type are dropped.
     */
    public void disableRecording(String subType)
    {
        if (StringUtil.isNullOrEmpty(subType))
        {
            mRecordingDisabled = true;
        }
        else
        {
            mDisabledSubTypes.add(subType);
        }
    }

    /**
     * Adds a field rule. fieldPath is the backslash path of the field (e.g. connection\wifi\ssid),
     * ruleType is "discard" or "replace"; a replace puts value in, or the hash of the current value
     * when visibility is hashed.
     */
    public void addFilter(String fieldPath, String ruleType, String visibility, String value)
    {
        mFilters.add(new Filter(fieldPath, ruleType, visibility, value));
    }

    public boolean isRecordingDisabled(SQMRecord sqmRecord)
    {
        if (mRecordingDisabled)
        {
            return true;
        }
        String subType = sqmRecord.getSubRecType();
        for (String disabledSubType : mDisabledSubTypes)
        {
            if (disabledSubType.equalsIgnoreCase(subType))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the field rules to the record's attributes. Fields the record does not have are left
     * alone.
     */
    public void applyFilter(SQMRecord sqmRecord)
    {
        if (!(sqmRecord instanceof SQMHashtable))
        {
            return;
        }
        SQMHashtable attributes = (SQMHashtable) sqmRecord;
        for (Filter filter : mFilters)
        {
            String field = SqmFilterUtil.getElementNameFromXPath(filter.mFieldPath, mType, sqmRecord.getSubRecType());
            if (field == null || !sqmRecord.containsAttribute(field))
            {
                continue;
            }
            if (SqmFilterUtil.FILTER_TYPE_DISCARD.equalsIgnoreCase(filter.mRuleType))
            {
                attributes.remove(field);
            }
            else if (SqmFilterUtil.FILTER_TYPE_REPLACE.equalsIgnoreCase(filter.mRuleType))
            {
                if (SqmFilterUtil.VISIBILITY_TYPE_HASHED.equalsIgnoreCase(filter.mVisibility)
                        || SqmFilterUtil.VisibilityType.OMhashed.toString().equalsIgnoreCase(filter.mVisibility))
                {
                    attributes.setAttribute(field, SqmFilterUtil.hashData(attributes.getRawAttribute(field)));
                }
                else
                {
                    attributes.setAttribute(field, filter.mValue);
                }
            }
        }
    }

    private static class Filter
    {
        final String mFieldPath;
        final String mRuleType;
        final String mVisibility;
        final String mValue;

        Filter(String fieldPath, String ruleType, String visibility, String value)
        {
            mFieldPath = fieldPath;
            mRuleType = ruleType;
            mVisibility = visibility;
            mValue = value;
        }
    }
}
