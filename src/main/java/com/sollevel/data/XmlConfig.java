package com.sollevel.data;

import android.util.Xml;

import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the configuration readers. readXML runs a pull parser over the stream and hands every
 * start and end tag to processXml, keeping the path of open elements (for isCurrentPath) and the
 * text of each open element (for getText) on the way.
 */
public abstract class XmlConfig
{
    private final ArrayList<String> mPath = new ArrayList<String>();
    private final ArrayList<StringBuilder> mTexts = new ArrayList<StringBuilder>();
    private boolean mValid;

    /**
     * Parses the stream to its end, or until processXml returns false. The stream is not closed.
     * A malformed document is reported as an IOException.
     */
    public void readXML(InputStream xmlData) throws IOException
    {
        mValid = false;
        mPath.clear();
        mTexts.clear();
        try
        {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(xmlData, null);
            boolean more = true;
            int eventType = xpp.getEventType();
            while (more && eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        mPath.add(xpp.getName());
                        mTexts.add(new StringBuilder());
                        more = processXml(xpp);
                        break;
                    case XmlPullParser.TEXT:
                        if (!mTexts.isEmpty())
                        {
                            mTexts.get(mTexts.size() - 1).append(xpp.getText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        more = processXml(xpp);
                        mPath.remove(mPath.size() - 1);
                        mTexts.remove(mTexts.size() - 1);
                        break;
                    default:
                        break;
                }
                if (more)
                {
                    eventType = xpp.next();
                }
            }
            mValid = true;
        }
        catch (XmlPullParserException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads the named file from the directory. A missing or unreadable file reads nothing; the
     * failure is logged under the reader's tag.
     */
    protected void readFile(String dirPath, OMFilename filename, String tag)
    {
        File file = filename.searchIgnoringExtnCase(new File(dirPath).getPath() + File.separator);
        if (file == null)
        {
            Log.i(tag, "File not found, fileName = ", filename);
            return;
        }
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            readXML(fis);
        }
        catch (IOException e)
        {
            Log.e(tag, "failed to load ", filename, ": ", e.getMessage());
        }
        finally
        {
            Config.close(fis);
        }
    }

    /**
     * Called at every START_TAG (after the element is pushed on the path) and END_TAG (before it
     * is popped). Returning false stops the parse.
     */
    protected abstract boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException;

    /**
     * True if the open elements, from the root down, are exactly the given names. A null name
     * matches any element.
     */
    protected boolean isCurrentPath(String[] path)
    {
        if (path == null || path.length != mPath.size())
        {
            return false;
        }
        for (int i = 0; i < path.length; i++)
        {
            if (path[i] != null && !path[i].equals(mPath.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The text directly inside the current element, as read so far (all of it at END_TAG).
     */
    protected String getText()
    {
        if (mTexts.isEmpty())
        {
            return "";
        }
        return mTexts.get(mTexts.size() - 1).toString();
    }

    /**
     * True once a readXML call has gone through the document without error.
     */
    public boolean isValid()
    {
        return mValid;
    }
}
