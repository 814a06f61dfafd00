package com.sollevel.data;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads help files (Help-ll-CC.xml, PartnerHelp-..., GlobalHelp-...):
 * &lt;Help&gt;&lt;FAQ&gt;&lt;Question&gt;..&lt;/Question&gt;&lt;Answer&gt;..&lt;/Answer&gt;&lt;/FAQ&gt;&lt;/Help&gt;.
 * Each file read adds to the same queue.
 */
public class HelpXml extends XmlConfig
{
    private static final String[] QUESTION_PATH = { "Help", "FAQ", "Question" };
    private static final String[] ANSWER_PATH = { "Help", "FAQ", "Answer" };

    private final Queue<String> mQueAnsQueue = new LinkedList<String>();
    private String mFileName;

    /**
     * Name of the file being read.
     */
    public void setFileName(String fileName)
    {
        mFileName = fileName;
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        if (xpp.getEventType() == XmlPullParser.END_TAG && (isCurrentPath(QUESTION_PATH) || isCurrentPath(ANSWER_PATH)))
        {
            mQueAnsQueue.add(getText().trim());
        }
        return true;
    }

    /**
     * Questions and answers read so far, alternating: question, answer, question, ...
     */
    public Queue<String> getQueAnsQueue()
    {
        return mQueAnsQueue;
    }

    @Override
    public String toString()
    {
        return String.valueOf(mFileName);
    }
}
