/*
 * Turns the login error policy into LoginError lists and hands them to a receiver as each
 * enclosing element closes. Start tags open fresh lists, or record the ssid and the type
 * attribute. End tags either add a LoginError built from the element's text or deliver a finished
 * list. The type, ssid and both lists are parser state shared between these events, so each
 * LoginError gets the type read at its own start tag.
 */
package com.sollevel.data;

import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the login error policy of GlobalCMPolicy.XML:
 * <pre>
 * &lt;CMPolicy&gt;&lt;CannedPolicy&gt;
 *   &lt;LoginErrorPolicy&gt;
 *     &lt;LoginError type="1"&gt;17001,17002&lt;/LoginError&gt;
 *     &lt;Network ssid="ExampleNet"&gt;
 *       &lt;LoginError type="1"&gt;17010&lt;/LoginError&gt;
 *     &lt;/Network&gt;
 *   &lt;/LoginErrorPolicy&gt;
 * &lt;/CannedPolicy&gt;&lt;/CMPolicy&gt;
 * </pre>
 * A LoginError holds a comma separated list of error codes. Those directly under LoginErrorPolicy
 * apply to every network and are handed over when the policy closes; those of a Network when the
 * Network closes.
 */
public class LoginErrorPolicyXml extends XmlConfig
{
    private static final String[] POLICY_PATH = {"CMPolicy", "CannedPolicy", "LoginErrorPolicy"};
    private static final String[] COMMON_ERROR_PATH = {"CMPolicy", "CannedPolicy", "LoginErrorPolicy", "LoginError"};
    private static final String[] NETWORK_PATH = {"CMPolicy", "CannedPolicy", "LoginErrorPolicy", "Network"};
    private static final String[] NETWORK_ERROR_PATH = {"CMPolicy", "CannedPolicy", "LoginErrorPolicy", "Network", "LoginError"};

    /**
     * Each Network is reported when its element closes, so every network of a policy is delivered
     * before onErrorsFound for that same policy.
     */
    public interface ILoginErrorPolicyReceiver
    {
        void onNetworkFound(String network, List<LoginError> loginErrors);

        void onErrorsFound(List<LoginError> errorList);
    }

    private final ILoginErrorPolicyReceiver mReceiver;
    private List<LoginError> mCommonErrors;
    private List<LoginError> mNetworkErrors;
    private String mSsid;
    /**
     * Set at each LoginError start tag and read at the matching end tag; it lives across events
     * because the attribute exists only on the start tag.
     */
    private int mType;

    public LoginErrorPolicyXml(ILoginErrorPolicyReceiver receiver)
    {
        mReceiver = receiver;
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        switch (xpp.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(POLICY_PATH))
                {
                    // Each policy element starts an empty common list, so a second
                    // LoginErrorPolicy does not carry over codes from an earlier one.
                    mCommonErrors = new ArrayList<LoginError>();
                }
                else if (isCurrentPath(NETWORK_PATH))
                {
                    // Kept until the Network closes, where it decides whether the collected errors
                    // are delivered at all.
                    mSsid = xpp.getAttributeValue(null, "ssid");
                    mNetworkErrors = new ArrayList<LoginError>();
                }
                else if (isCurrentPath(COMMON_ERROR_PATH) || isCurrentPath(NETWORK_ERROR_PATH))
                {
                    mType = NumberUtil.getInteger(xpp.getAttributeValue(null, "type"));
                }
                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(COMMON_ERROR_PATH))
                {
                    // For example, the text "17001, x,17002" gives codes 17001 and 17002 with the
                    // type from this element's start tag.
                    mCommonErrors.add(new LoginError(mType, parseCodes(getText())));
                }
                else if (isCurrentPath(NETWORK_ERROR_PATH))
                {
                    mNetworkErrors.add(new LoginError(mType, parseCodes(getText())));
                }
                else if (isCurrentPath(NETWORK_PATH))
                {
                    // A Network with a missing or empty ssid is still parsed, but its errors are
                    // dropped here.
                    if (!StringUtil.isNullOrEmpty(mSsid))
                    {
                        mReceiver.onNetworkFound(mSsid, mNetworkErrors);
                    }
                }
                else if (isCurrentPath(POLICY_PATH))
                {
                    // Hands over the whole common list only when the policy element closes, after
                    // all its LoginError children have been added.
                    mReceiver.onErrorsFound(mCommonErrors);
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * The codes of a comma separated list; entries that are not numbers are skipped.
     */
    private static List<Integer> parseCodes(String text)
    {
        List<Integer> codes = new ArrayList<Integer>();
        // Empty text splits into one empty entry, which fails to parse and is skipped, so the
        // result is an empty list rather than an error.
        for (String code : text.split(","))
        {
            try
            {
                // The trim lets spaced lists such as "17001, 17002" parse.
                codes.add(Integer.valueOf(code.trim()));
            }
            catch (NumberFormatException e)
            {
                // not a code
            }
        }
        return codes;
    }
}
