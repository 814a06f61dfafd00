package com.sollevel.analytics.util;

import com.sollevel.util.StringUtil;

import java.util.Map;

/**
 * Helpers for building tracker custom dimension values.
 */
public class AnalyticUtil
{
    /**
     * Joins the entries, in the map's order, as "key=value,key=value"; a null value is written
     * empty.
     */
    public static String getCustomParam(Map<String, String> params)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append(entry.getKey()).append('=').append(StringUtil.null2Empty(entry.getValue()));
        }
        return sb.toString();
    }
}
