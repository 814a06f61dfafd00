/*
 * Collects the manufacturers and models excluded from probing into a list of
 * ProbePolicy.Manufacturer. A Manufacturer start tag creates the entry and adds it to the list at
 * once. Model start tags append to a pending model list, which is attached to the manufacturer
 * only when the Manufacturer end tag arrives. The current manufacturer and its pending model list
 * are state shared between those events.
 */
package com.sollevel.data;

import com.sollevel.cmpolicy.ProbePolicy;
import com.sollevel.util.NumberUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the devices excluded from probing, from GlobalCMPolicy.XML:
 * <pre>
 * &lt;CMPolicy&gt;&lt;CannedPolicy&gt;
 *   &lt;ProbePolicy&gt;
 *     &lt;Manufacturer name="Acme" excludeAll="false"&gt;
 *       &lt;Model name="A1" minOsVersion="21" maxOsVersion="23"/&gt;
 *     &lt;/Manufacturer&gt;
 *   &lt;/ProbePolicy&gt;
 * &lt;/CannedPolicy&gt;&lt;/CMPolicy&gt;
 * </pre>
 * excludeAll="true" excludes every model of the manufacturer; the OS versions (API levels) of a
 * Model are optional.
 */
public class ProbeConfigXML extends XmlConfig
{
    private static final String[] MANUFACTURER_PATH = {"CMPolicy", "CannedPolicy", "ProbePolicy", "Manufacturer"};
    private static final String[] MODEL_PATH = {"CMPolicy", "CannedPolicy", "ProbePolicy", "Manufacturer", "Model"};

    private final List<ProbePolicy.Manufacturer> mManufacturers = new ArrayList<ProbePolicy.Manufacturer>();
    private ProbePolicy.Manufacturer mManufacturer;
    private List<ProbePolicy.Manufacturer.Model> mModels;

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        switch (xpp.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(MANUFACTURER_PATH))
                {
                    // Only "true", in any case, excludes all models; a missing or different value
                    // gives false.
                    mManufacturer = new ProbePolicy.Manufacturer(xpp.getAttributeValue(null, "name"),
                            "true".equalsIgnoreCase(xpp.getAttributeValue(null, "excludeAll")));
                    mModels = new ArrayList<ProbePolicy.Manufacturer.Model>();
                    // The entry is added before its models are known, so it is already in the list
                    // even if parsing stops before its end tag.
                    mManufacturers.add(mManufacturer);
                }
                else if (isCurrentPath(MODEL_PATH))
                {
                    ProbePolicy.Manufacturer.Model model = new ProbePolicy.Manufacturer.Model();
                    model.setName(xpp.getAttributeValue(null, "name"));
                    String minOsVersion = xpp.getAttributeValue(null, "minOsVersion");
                    // A limit that is left out is never set, so the Model keeps its own default
                    // for it.
                    if (minOsVersion != null)
                    {
                        model.setMinOsVersion(NumberUtil.getInteger(minOsVersion));
                    }
                    String maxOsVersion = xpp.getAttributeValue(null, "maxOsVersion");
                    if (maxOsVersion != null)
                    {
                        model.setMaxOsVersion(NumberUtil.getInteger(maxOsVersion));
                    }
                    // MODEL_PATH requires a Manufacturer parent, so mModels has already been
                    // created by that parent's start tag.
                    mModels.add(model);
                }
                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(MANUFACTURER_PATH))
                {
                    // Attaches all models at once; a Manufacturer without Model elements gets an
                    // empty list.
                    mManufacturer.addModels(mModels);
                }
                break;

            default:
                break;
        }
        return true;
    }

    public List<ProbePolicy.Manufacturer> getManufacturers()
    {
        // Returns the live list; entries from every ProbePolicy section parsed by this instance
        // accumulate in it.
        return mManufacturers;
    }
}
