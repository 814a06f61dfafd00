package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The profile's localized strings file (&lt;resourceFilename&gt;-ll-CC.xml). Nothing reads the
 * strings yet, so the file is only parsed.
 */
public class LocalizerXML extends XmlConfig
{
    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        return true;
    }
}
