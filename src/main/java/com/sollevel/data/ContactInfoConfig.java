package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The support contact file (ContactInformation-ll-CC.xml). Nothing reads its entries yet, so the
 * file is only parsed; Config records whether one was loaded.
 */
public class ContactInfoConfig extends XmlConfig
{
    private boolean mContactInfoAvailable;

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        return true;
    }

    public void setContactInfoAvailable(boolean available)
    {
        mContactInfoAvailable = available;
    }
}
