package com.sollevel.auth.gis.util;

import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.StringUtil;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads gateway messages and redirects out of the pages a captive portal answers.
 */
public class GisUtil {
    private static final Pattern META_REFRESH_TAG = Pattern.compile(
            "<meta\\s[^>]*http-equiv\\s*=\\s*[\"']?refresh[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern META_REFRESH_URL = Pattern.compile(
            "content\\s*=\\s*[\"']?[^\"'>]*?url\\s*=\\s*'?([^\"'>\\s]+)", Pattern.CASE_INSENSITIVE);

    private final String mTag;

    /**
     * @param tag log tag of the caller
     */
    public GisUtil(String tag) {
        mTag = tag;
    }

    /**
     * @return the gateway message in the page, or null when the page has none (no MessageType or
     *         ResponseCode)
     */
    public GISMessage getGISInfo(String page) {
        GatewayXml xml = new GatewayXml(page);
        if (xml.getInt("MessageType") < 0 || xml.getInt("ResponseCode") < 0) {
            return null;
        }
        return new GISMessage(xml);
    }

    /**
     * @return the captcha message in the page, or null when the page has none (no MessageType or
     *         ResponseCode)
     */
    public CGMessage getCGInfo(String page) {
        GatewayXml xml = new GatewayXml(page);
        if (xml.getInt("MessageType") < 0 || xml.getInt("ResponseCode") < 0) {
            return null;
        }
        return new CGMessage(xml);
    }

    /**
     * The absolute URL the response sends to next: its Location header for a redirect status,
     * otherwise the page's meta refresh. Null when there is neither.
     */
    public String getRedirectURL(HttpResponse response) {
        String url = null;
        int code = response.getResponseCode();
        if (code >= 300 && code < 400) {
            url = getHeader(response, "Location");
        }
        if (StringUtil.isNullOrEmpty(url)) {
            url = getMetarefreshURL(response.getResponseBody());
        }
        if (StringUtil.isNullOrEmpty(url)) {
            return null;
        }
        String base = response.getTargetUri() != null ? response.getTargetUri() : response.getURL();
        if (base == null) {
            return url;
        }
        try {
            return URI.create(base).resolve(url.trim()).toString();
        } catch (IllegalArgumentException e) {
            Log.e(mTag, "invalid redirect URL: ", url);
            return url;
        }
    }

    /**
     * The URL of the page's &lt;meta http-equiv="refresh" content="n; url=..."&gt;, as written
     * (may be relative), or null.
     */
    public String getMetarefreshURL(String html) {
        if (html == null) {
            return null;
        }
        Matcher tag = META_REFRESH_TAG.matcher(html);
        if (!tag.find()) {
            return null;
        }
        Matcher url = META_REFRESH_URL.matcher(tag.group());
        if (!url.find()) {
            return null;
        }
        return url.group(1).replace("&amp;", "&");
    }

    private static String getHeader(HttpResponse response, String name) {
        Map<String, List<String>> headers = response.getHeaderFields();
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey()) && header.getValue() != null && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }
}
