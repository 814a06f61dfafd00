package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The signal threshold file. Nothing reads its values yet, so the file is only parsed.
 */
public class SignalThresholdConfig extends XmlConfig
{
    public static final OMFilename FILENAME = new OMFilename("SignalThreshold", "xml");

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        return true;
    }
}
