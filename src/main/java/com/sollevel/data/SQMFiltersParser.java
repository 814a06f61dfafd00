package com.sollevel.data;

import com.sollevel.sqmfilters.Record;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the SQM filters, one Record per SQM record type:
 * <pre>
 * &lt;SQMFilters&gt;
 *   &lt;Record type="connection"&gt;
 *     &lt;DisableRecording subType="mobile"/&gt;
 *     &lt;Filter field="connection\wifi\ssid" rule="replace" visibility="hashed" value=""/&gt;
 *   &lt;/Record&gt;
 * &lt;/SQMFilters&gt;
 * </pre>
 * DisableRecording without subType turns the whole type off. A Filter's rule is "discard" or
 * "replace" (with value, or the hash of the field when visibility is "hashed").
 */
public class SQMFiltersParser extends XmlConfig
{
    public static final OMFilename FILENAME = new OMFilename("SQMFilters", "XML");

    private static final String[] RECORD_PATH = {"SQMFilters", "Record"};
    private static final String[] DISABLE_PATH = {"SQMFilters", "Record", "DisableRecording"};
    private static final String[] FILTER_PATH = {"SQMFilters", "Record", "Filter"};

    private final ArrayList<Record> mRecords = new ArrayList<Record>();
    private Record mRecord;

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        if (xpp.getEventType() != XmlPullParser.START_TAG)
        {
            return true;
        }
        if (isCurrentPath(RECORD_PATH))
        {
            String type = xpp.getAttributeValue(null, "type");
            mRecord = StringUtil.isNullOrEmpty(type) ? null : new Record(type);
            if (mRecord != null)
            {
                mRecords.add(mRecord);
            }
        }
        else if (mRecord != null && isCurrentPath(DISABLE_PATH))
        {
            mRecord.disableRecording(xpp.getAttributeValue(null, "subType"));
        }
        else if (mRecord != null && isCurrentPath(FILTER_PATH))
        {
            mRecord.addFilter(xpp.getAttributeValue(null, "field"), xpp.getAttributeValue(null, "rule"),
                    xpp.getAttributeValue(null, "visibility"), StringUtil.null2Empty(xpp.getAttributeValue(null, "value")));
        }
        return true;
    }

    public void clearFilterRecord()
    {
        mRecords.clear();
    }

    public ArrayList<Record> getFilterRecords()
    {
        return mRecords;
    }
}
