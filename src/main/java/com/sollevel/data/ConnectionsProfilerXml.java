/*
 * Builds the speed-test setup from a parser walk: server URLs are collected when each Server
 * element closes, and test parameters are read from attributes when MiniTest, FullTest or
 * ManualTest opens. The outer class writes straight into the private fields of its QualityProfile,
 * which Java allows for a nested class, so the profile's getters show only what parsing set. The
 * download and upload lists keep file order, and ManualTest is the only element that also carries
 * the enabled flag.
 */
package com.sollevel.data;

import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the speed test configuration:
 * <pre>
 * &lt;ConnectionsProfiler&gt;
 *   &lt;DownloadServers&gt;&lt;Server&gt;http://speed.example.net&lt;/Server&gt;&lt;/DownloadServers&gt;
 *   &lt;UploadServers&gt;&lt;Server&gt;http://speed.example.net/upload&lt;/Server&gt;&lt;/UploadServers&gt;
 *   &lt;QualityProfile&gt;
 *     &lt;MiniTest downloadResource="256k.bin" downloadTimeout="5000" uploadSize="131072" uploadTimeout="5000"/&gt;
 *     &lt;FullTest .../&gt;
 *     &lt;ManualTest enabled="true" .../&gt;
 *   &lt;/QualityProfile&gt;
 * &lt;/ConnectionsProfiler&gt;
 * </pre>
 * Timeouts are in milliseconds, the upload size in bytes. Server entries that are not valid URLs
 * are skipped.
 */
public class ConnectionsProfilerXml extends XmlConfig
{
    private static final String TAG = "OM.ConnectionsProfilerXml";

    public static final OMFilename FILENAME = new OMFilename("ConnectionsProfiler", "XML");

    private static final String ROOT = "ConnectionsProfiler";
    private static final String QUALITY_PROFILE = "QualityProfile";
    private static final String[] DOWNLOAD_SERVER_PATH = {ROOT, "DownloadServers", "Server"};
    private static final String[] UPLOAD_SERVER_PATH = {ROOT, "UploadServers", "Server"};
    private static final String[] MINI_TEST_PATH = {ROOT, QUALITY_PROFILE, "MiniTest"};
    private static final String[] FULL_TEST_PATH = {ROOT, QUALITY_PROFILE, "FullTest"};
    private static final String[] MANUAL_TEST_PATH = {ROOT, QUALITY_PROFILE, "ManualTest"};

    /**
     * Only URLs that parsed are added; the lists grow in file order and keep duplicates.
     */
    private final ArrayList<URL> mDownloadServers = new ArrayList<URL>();
    private final ArrayList<URL> mUploadServers = new ArrayList<URL>();
    private final QualityProfile mQualityProfile = new QualityProfile();
    /**
     * Stays false unless a ManualTest element says enabled="true" in any case; a missing attribute
     * leaves it false.
     */
    private boolean mManualTestEnabled;

    /**
     * The test parameters per kind of test; a kind missing from the file is null.
     */
    public static class QualityProfile
    {
        private ConnectionQualityTestParams mMiniTestParams;
        private ConnectionQualityTestParams mFullTestParams;
        private ConnectionQualityTestParams mManualTestParams;

        public ConnectionQualityTestParams getMiniTestParams()
        {
            return mMiniTestParams;
        }

        public ConnectionQualityTestParams getFullTestParams()
        {
            return mFullTestParams;
        }

        public ConnectionQualityTestParams getManualTestParams()
        {
            return mManualTestParams;
        }
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        switch (xpp.getEventType())
        {
            // XmlPullParser exposes attributes only on a start tag, so test parameters are read
            // here rather than at the close.
            case XmlPullParser.START_TAG:
                if (isCurrentPath(MINI_TEST_PATH))
                {
                    // A second MiniTest element replaces the parameters of the first.
                    mQualityProfile.mMiniTestParams = readTestParams(xpp);
                }
                else if (isCurrentPath(FULL_TEST_PATH))
                {
                    mQualityProfile.mFullTestParams = readTestParams(xpp);
                }
                else if (isCurrentPath(MANUAL_TEST_PATH))
                {
                    mQualityProfile.mManualTestParams = readTestParams(xpp);
                    // The flag is read only from ManualTest; an enabled attribute on MiniTest or
                    // FullTest is ignored.
                    mManualTestEnabled = "true".equalsIgnoreCase(xpp.getAttributeValue(null, "enabled"));
                }
                break;

            // Server URLs come from element text, so they are handled when the element closes.
            case XmlPullParser.END_TAG:
                if (isCurrentPath(DOWNLOAD_SERVER_PATH))
                {
                    addServer(mDownloadServers, getText());
                }
                else if (isCurrentPath(UPLOAD_SERVER_PATH))
                {
                    addServer(mUploadServers, getText());
                }
                break;

            default:
                break;
        }
        return true;
    }

    private static ConnectionQualityTestParams readTestParams(XmlPullParser xpp)
    {
        // A missing downloadResource becomes an empty string. The numeric attributes go through
        // NumberUtil, whose handling of missing or non-numeric values decides the timeouts and the
        // size.
        return new ConnectionQualityTestParams(
                StringUtil.null2Empty(xpp.getAttributeValue(null, "downloadResource")),
                NumberUtil.getLong(xpp.getAttributeValue(null, "downloadTimeout")),
                NumberUtil.getInteger(xpp.getAttributeValue(null, "uploadSize")),
                NumberUtil.getLong(xpp.getAttributeValue(null, "uploadTimeout")));
    }

    /**
     * Trims before parsing, so a URL wrapped in whitespace or newlines inside Server still counts;
     * one bad entry is logged and does not stop the rest.
     */
    private static void addServer(ArrayList<URL> list, String text)
    {
        try
        {
            list.add(new URL(text.trim()));
        }
        catch (MalformedURLException e)
        {
            Log.e(TAG, "bad server url: ", text);
        }
    }

    public boolean isManualTestEnabled()
    {
        return mManualTestEnabled;
    }

    public ArrayList<URL> getDownloadServerList()
    {
        // Returns the live list, so changes the caller makes affect this object.
        return mDownloadServers;
    }

    public ArrayList<URL> getUploadServerList()
    {
        return mUploadServers;
    }

    public QualityProfile getQualityProfile()
    {
        // Always the same non-null object; its members stay null for any test the file omits.
        return mQualityProfile;
    }
}
