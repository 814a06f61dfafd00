package com.sollevel.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The support contact file (ContactInformation-ll-CC.xml). Nothing reads its entries yet, so the
 * file is only parsed; nothing reads whether Config loaded one either.
 */
public class ContactInfoConfig extends XmlConfig
{

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        return true;
    }

    public void setContactInfoAvailable(boolean available)
    {
    }
}
