/*
 * Builds an activation-confirmation XML document from attributes held in the SQMHashtable base and
 * posts it to the activation-confirm URL taken from Config. getAttribute XML-escapes each raw
 * value, and getFormattedRecord nests those values into bundleRequest, principal and the outer
 * activationConfirmation element. sendActivationConfirmRecord sends that text through an
 * OMHttpClient whose callback only logs whether the status was 200. makePostRequest is a separate
 * blocking post with Apache HttpClient that sends a form-encoded body, logs the response and
 * swallows every exception.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ActivationConfirmRecord extends SQMHashtable {

    private static final String TAG = "OM.ActivationRecord";
    public static final String BUNDLE_CLASS = "bundleClass";
    public static final String NAME = "name";
    public static final String PLATFORM = "platform";
    public static final String VERSION = "version";
    public static final String COMMENTS = "comments";
    public static final String COMPANYID = "companyId";
    public static final String GUID = "guid";
    public static final String PIN = "pin";

    public static final String EMAIL = "email";
    public static final String NAI = "nai";

    public static final String PROFILEID = "profileId";
    public static final String PROFILEVERSION = "profileVersion";
    public static final String STATUS = "status";

    public static final String LONGITUDE = "lng";
    public static final String LATITUDE = "lat";

    public enum ActivationMethod {
        Generic, Code, Wizard, Accuris, API
    }

    private static final long serialVersionUID = -8360785657602530695L;

    /**
     * The element order is fixed and every value passes through the escaping getAttribute. This
     * keeps attribute text such as "a<b" from breaking the XML structure, because it becomes
     * "a&lt;b".
     */
    private String getFormattedRecord() {
        String bundleClass = String.format("<bundleClass>%s</bundleClass>",
                getAttribute(BUNDLE_CLASS));
        String name = String.format("<name>%s</name>", getAttribute(NAME));
        String platform = String.format("<platform>%s</platform>", getAttribute(PLATFORM));
        String version = String.format("<version>%s</version>", getAttribute(VERSION));
        String bundleRequest = String.format("<bundleRequest>%s%s%s%s</bundleRequest>", bundleClass,
                name, platform, version);
        String comments = String.format("<comments>%s</comments>", getAttribute(COMMENTS));
        String companyId = String.format("<companyId>%s</companyId>", getAttribute(COMPANYID));
        String guid = String.format("<guid>%s</guid>", getAttribute(GUID));
        String pin = String.format("<pin>%s</pin>", getAttribute(PIN));
        String email = String.format("<email>%s</email>", getAttribute(EMAIL));
        String nai = String.format("<nai>%s</nai>", getAttribute(NAI));

        // The user element wraps the complete nai element. With email "a@b" and nai "x" this gives
        // <principal><email>a@b</email><user><nai>x</nai></user></principal>.
        String principal = String.format("<principal>%s<user>%s</user></principal>", email, nai);

        String profileId = String.format("<profileId>%s</profileId>", getAttribute(PROFILEID));
        String profileVersion = String.format("<profileVersion>%s</profileVersion>",
                getAttribute(PROFILEVERSION));
        String status = String.format("<status>%s</status>", getAttribute(STATUS));

        // Exactly nine parts are joined in this order inside activationConfirmation, with no
        // separators and no XML declaration.
        String activationConfirmation = String
                .format(
                        "<activationConfirmation>%s%s%s%s%s%s%s%s%s</activationConfirmation>", //NOSONAR
                        bundleRequest, comments, companyId, guid, pin, principal, profileId,
                        profileVersion, status);

        return activationConfirmation;
    }

    /**
     * The serialized data is appended after "activatelog=" without further encoding here. Every
     * exception is logged at info level and swallowed, so the caller gets neither the response nor
     * a failure signal, and the call blocks the calling thread.
     */
    private static void makePostRequest(String url, String serialized_data) {
        try {
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
            String data = "activatelog=" + serialized_data;

            StringEntity se = new StringEntity(data);
            httppost.setEntity(se);
            Log.i(TAG, "post http request");

            HttpResponse response = new DefaultHttpClient().execute(httppost);
            HttpEntity entity = response.getEntity();
            String respString = null;
            if (entity != null) {
                respString = EntityUtils.toString(entity);
            }
            Log.i(TAG, "received: " + respString);

        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, "UnsupportedEncodingException:" + e.getMessage());
        } catch (ClientProtocolException e) {
            Log.i(TAG, "ClientProtocolException:" + e.getMessage());
        } catch (IOException e) {
            Log.i(TAG, "IOException:" + e.getMessage());
        } catch (Exception ex) {
            Log.i(TAG, "Exception:" + ex.getMessage());
        }
    }

    @Override
    public String getAttribute(String key) {
        // Any value read through this method comes back XML-escaped; getRawAttribute returns the
        // stored text unchanged.
        return StringUtil.XmlEscape(getRawAttribute(key));
    }

    /**
     * Owns the client that sends the record and receives its completion, which it reports only
     * through the log.
     */
    private class OMHttpClientHelper implements HttpCallBack {
        OMHttpClient httpClient = null;

        public OMHttpClientHelper(String userAgent) {
            httpClient = new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient() {
            return httpClient;
        }

        public void sendHttpRequest(String url, int method, String body) {
            httpClient.sendHttpRequest(url, method, body);
        }

        @Override
        public void httpInterfaceCallback(UserRequest userReq) {
            // Only status 200 counts as success; any other status, including other 2xx codes, is
            // logged as a failure.
            int status = httpClient.getStatusCode();
            if (status == 200) {
                Log.i(TAG, "Successfully sent the activation confirm record");
            } else {
                Log.e(TAG, "Failed to send activation confirm record");
            }
        }
    }

    public void sendActivationConfirmRecord(Context context, ActivationMethod method) {
        // Synchronizing on the record means concurrent sends of the same record build and dispatch
        // their XML one at a time.
        synchronized (this) {
            Log.i(TAG, "sendHttpRequest with ActivationConfirmRecord");
            // Formatting with "%s" yields the same text that getFormattedRecord returned.
            String xmlOutput = String.format("%s", getFormattedRecord());
            final String url = Config.getInstance(context).getActivationConfirmURL();

            // A fresh helper and client are made for each send. The text/xml content type is set
            // before sending, so the body is the raw XML and not the form-encoded activatelog
            // field that makePostRequest uses.
            OMHttpClientHelper httpClient = new OMHttpClientHelper(Constants.USER_AGENT);
            httpClient.getHttpClient().setContentType("text/xml");
            httpClient.sendHttpRequest(url, 1, xmlOutput);
        }
    }
}
