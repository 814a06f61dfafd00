package com.sollevel.auth.gis.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Element values of the gateway's XML message (WISPAccessGatewayParam style), which the gateway
 * embeds in its HTML pages, usually inside a comment. Every simple &lt;Name&gt;value&lt;/Name&gt;
 * element counts, whatever the reply element around it.
 */
class GatewayXml {
    private static final Pattern BLOCK = Pattern.compile(
            "<WISPAccessGatewayParam\\b.*?</WISPAccessGatewayParam\\s*>", Pattern.DOTALL);
    private static final Pattern ELEMENT = Pattern.compile(
            "<([A-Za-z][A-Za-z0-9_]*)(?:\\s[^>]*)?>(<!\\[CDATA\\[.*?\\]\\]>|[^<]*)</\\1\\s*>", Pattern.DOTALL);
    private static final Pattern CDATA = Pattern.compile("<!\\[CDATA\\[(.*?)\\]\\]>", Pattern.DOTALL);

    private final Map<String, String> mValues = new HashMap<String, String>();

    /**
     * Reads the first WISPAccessGatewayParam block, or the whole text when there is none.
     */
    GatewayXml(String text) {
        if (text == null) {
            return;
        }
        Matcher block = BLOCK.matcher(text);
        String xml = block.find() ? block.group() : text;
        Matcher element = ELEMENT.matcher(xml);
        while (element.find()) {
            if (!mValues.containsKey(element.group(1))) {
                mValues.put(element.group(1), clean(element.group(2)));
            }
        }
    }

    /**
     * Null when the element is absent.
     */
    String get(String name) {
        return mValues.get(name);
    }

    boolean has(String name) {
        return mValues.containsKey(name);
    }

    /**
     * -1 when the element is absent or not a number.
     */
    int getInt(String name) {
        String value = mValues.get(name);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String clean(String value) {
        Matcher cdata = CDATA.matcher(value);
        if (cdata.find()) {
            return cdata.group(1).trim();
        }
        return value.trim()
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
