package com.sollevel.cmpolicy;

import org.xmlpull.v1.XmlPullParser;

/**
 * Whether HTTP redirects are followed by a connection step, read from the auto-redirect policy of
 * GlobalCMPolicy.XML:
 * <pre>
 * &lt;CMPolicy&gt;&lt;CannedPolicy&gt;
 *   &lt;AutoRedirectPolicy&gt;
 *     &lt;AutoRedirect type="AM_I_ON" enabled="true"/&gt;
 *     &lt;Network ssid="ExampleNet"&gt;
 *       &lt;AutoRedirect type="AM_I_ON" enabled="false"/&gt;
 *     &lt;/Network&gt;
 *   &lt;/AutoRedirectPolicy&gt;
 * &lt;/CannedPolicy&gt;&lt;/CMPolicy&gt;
 * </pre>
 * An entry of a Network wins over the common one; without any entry redirects are not followed.
 */
public class AutoRedirectPolicy extends NetworkPolicy<Boolean>
{
    public enum Type
    {
        AM_I_ON
    }

    AutoRedirectPolicy()
    {
        super("AutoRedirectPolicy", "AutoRedirect");
    }

    boolean isEnabled(String ssid, Type type)
    {
        Boolean enabled = get(ssid, type.name());
        return enabled != null && enabled;
    }

    @Override
    Boolean read(XmlPullParser xpp)
    {
        return Boolean.parseBoolean(xpp.getAttributeValue(null, "enabled"));
    }
}
