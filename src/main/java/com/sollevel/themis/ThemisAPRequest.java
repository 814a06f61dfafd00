package com.sollevel.themis;

import java.util.ArrayList;

/**
 * One SSID to look up in Kronos: its name, the stripped BSSIDs seen for it and whether it is
 * open.
 */
public class ThemisAPRequest
{
    public String mSsid;
    public ArrayList<String> mBSSIDList = new ArrayList<String>();
    public boolean mIsOpen;

    /**
     * "ssid[b1,b2], ssid2[b3]" for logging.
     */
    public static String getLogString(ArrayList<ThemisAPRequest> requestList)
    {
        StringBuilder sb = new StringBuilder();
        if (requestList != null)
        {
            for (ThemisAPRequest request : requestList)
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(request.mSsid).append(request.mBSSIDList);
            }
        }
        return sb.toString();
    }
}
