/*
 * Collects diagnostic traces from a connection attempt, keyed sections such as IP, link,
 * authentication, error and reachability checks, and turns them into a compact encoded blob. Each
 * add method pushes a keyed JSON object onto the front of mRecordStack, or fills in an existing
 * one. The authentication record must exist before any login or attempt trace can attach to it.
 * toString merges the stack into one JSON object, compresses it, Base64-encodes it and drops it if
 * it is too long.
 */
package com.sollevel.sqm.connection;

import android.util.Base64;
import android.util.Pair;

import com.sollevel.util.Log;
import com.sollevel.util.ZipUtil;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Class represents an json object of diagnostic stack traces collected on a failed connection or 
* other wi-fi related events such as acquiring an ip address from the wifi router.
*/
class SQMDiagnosticsRecord {

   private final String TAG = getClass().getSimpleName();

   private final String KEY_ERROR = "Error";
   private final String KEY_ERROR_CODE = "Code";
   private final String KEY_DETAILS = "Details";

   private final String KEY_TRACE = "Trace";
   private final String KEY_IP = "IP";
   private final String KEY_NICIP = "NIC";
   private final String KEY_DNS = "DNS";
   private final String KEY_DHCP = "DHCP";
   private final String KEY_GATEWAY = "GW";
   private final String KEY_LINK = "Link";
   private final String KEY_NETWORK_NAME = "SSID";
   private final String KEY_SIG_STRENTH = "Sig";
   private final String KEY_SECURITY = "Sec";
   private final String KEY_AP_MAC = "apmac";
   private final String KEY_AUTH = "Auth";
   private final String KEY_PROTOCOL = "P";
   private final String KEY_DIR = "Dir";
   private final String KEY_DISCOVERY = "Dis";
   private final String KEY_ATTEMPT = "A";
   private final String KEY_RESPONSE = "Resp";
   private final String KEY_LOGIN = "Login";
   private final String KEY_LOGINPOLL = "LoginPoll";
   private final String KEY_USER_AGENT = "UA";
   private final String KEY_URL = "URL";
   private final String KEY_AMION = "AmION";
   private final String KEY_POSTAUTHAMION = "PostAuthAmION";
   private final String KEY_HTTP_STAT = "Stat";
   private final String KEY_PROXY = "Proxy";

   /**
    * Holds the newest trace first because every add uses addFirst. Keys may repeat for IP, Link
    * and the two AmION kinds, while Auth and Error are reused once created.
    */
   private LinkedList<Pair<String, JSONObject>> mRecordStack;

   SQMDiagnosticsRecord() { 
      mRecordStack = new LinkedList<Pair<String, JSONObject>>();
   }

   /**
    * Builds {"Trace": {key: object, ...}}, then compresses and Base64-encodes the result without
    * line wrapping. A JSON failure returns an empty string. The hasError check only logs and does
    * not change the output.
    */
   @Override
   public String toString() {
      JSONObject diagnostics = null;

      if (hasError()) {
         Log.i("SQMDiag", "has error");
      }

      diagnostics = new JSONObject();
      try {
         JSONObject stackObj = new JSONObject();
         diagnostics.put(KEY_TRACE, stackObj);

         // Because the stack runs newest first and a key is written only while still absent, each
         // key keeps its most recent trace. For example, two Link traces produce just the later
         // one.
         for (Pair<String, JSONObject> trace : mRecordStack) {
            if (stackObj.isNull(trace.first)) {
               stackObj.put(trace.first, trace.second);
            }
         }
      } catch (JSONException ex) {
         Log.e(TAG, ex.getMessage());
         return "";
      }

      String res = diagnostics.toString();
      String encoded = Base64.encodeToString(ZipUtil.compress(res), Base64.NO_WRAP);
      // An encoded blob of 4000 characters or more is replaced by an empty string, so callers get
      // either the full trace or nothing.
      if (encoded.length() >= 4000) {
         Log.i(TAG, "Discarding Diagnostis stack as the length of blob is greater than 4000 bytes.");
         encoded = "";
      }
      return encoded;
   }

   boolean hasError() {
       JSONObject obj = findRecord(KEY_ERROR);
       return (obj == null ? false : true);
   }

   /**
    * Each call pushes a new IP entry, so only the latest survives in toString.
    */
   void addAcquiringIPTrace(String nicIP, String dnsIP, String dhcpIP, String gateway) {
      JSONObject obj = new JSONObject();

      try {
        obj.put(KEY_NICIP, nicIP);
        obj.put(KEY_DNS, dnsIP);
        obj.put(KEY_DHCP, dhcpIP);
        obj.put(KEY_GATEWAY, gateway);

        mRecordStack.addFirst(new Pair<String, JSONObject>(KEY_IP, obj));
      } catch (JSONException ex) {
         Log.e(TAG, ex.getMessage());
      }
   }
   
   void addAuthDiscoveryAttemptTrace(String url, String resp) {
      appendAuthAttemptTrace(KEY_DISCOVERY, url, resp);
   }

    /**
     * Attaches a URL/response attempt to the array named subKey inside the Auth record. Nothing
     * happens until addAuthenticationTrace has created that record and its arrays. A missing array
     * throws JSONException, which is logged.
     */
    private void appendAuthAttemptTrace(String subKey, String url, String resp) {
      JSONObject obj = findRecord(KEY_AUTH);

      if (obj != null) {
         try
         {
            JSONObject attemptInfo = new JSONObject();
            attemptInfo.put(KEY_URL, url);
            attemptInfo.put(KEY_RESPONSE, resp);

            JSONObject attempt = new JSONObject();
            attempt.put(KEY_ATTEMPT, attemptInfo);
            JSONArray attemptArray = obj.getJSONArray(subKey);

            attemptArray.put(attempt);
         } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
         }
      }
   } 

   void addAuthLoginPollTrace(String url, String resp) {
      appendAuthAttemptTrace(KEY_LOGINPOLL, url, resp);
   } 

   void addAuthLoginUrlTrace(String url) {
      JSONObject obj = findRecord(KEY_AUTH);

      if (obj != null) {
         try
         {
            JSONObject loginObj = new JSONObject();
            loginObj.put(KEY_URL, url);

            obj.put(KEY_LOGIN, loginObj);
         } catch (JSONException ex) {
         }
      }
   } 

   /**
    * Reuses the Auth record when present, but always replaces the Discovery and LoginPoll arrays
    * with empty ones, so calling it again discards earlier attempts and polls.
    */
   void addAuthenticationTrace(String protocol, String dirId, String userAgent) {
      JSONObject obj = findRecord(KEY_AUTH);

      if (obj == null) {
         obj = new JSONObject();
         mRecordStack.addFirst(new Pair<String, JSONObject>(KEY_AUTH, obj));
      }

      try {
         obj.put(KEY_PROTOCOL, protocol);
         obj.put(KEY_DIR, dirId);
         obj.put(KEY_USER_AGENT, userAgent);

         // Add initial nodes to store discovery attempts and login polls 
         JSONArray attemptArray = new JSONArray();
         obj.put(KEY_DISCOVERY, attemptArray);
         JSONArray loginPollArray = new JSONArray();
         obj.put(KEY_LOGINPOLL, loginPollArray);

      } catch (JSONException ex) {
         Log.e(TAG, ex.getMessage());
      }
    }

    /**
     * Scans the whole stack and keeps overwriting the match, so it returns the last match in list
     * order, the oldest entry for that key. It returns null when the key is absent.
     */
    private JSONObject findRecord(String key) {
       JSONObject obj = null;

       for (Pair<String, JSONObject> pair : mRecordStack) {
          if (key.compareTo(pair.first) == 0) {
             obj = pair.second;
            }
        }

       return obj;
    }

   /**
    * Keeps a single Error record; a later call overwrites its code and details.
    */
   public void addErrorTrace(String code, String detail) {
      Log.i("SQMDiag", "Adding errror trace" + code + " Det: " + detail);

      JSONObject obj = findRecord(KEY_ERROR);

      if (obj == null) {
         obj = new JSONObject();
         mRecordStack.addFirst(new Pair<String, JSONObject>(KEY_ERROR, obj));
      }

      try {
         obj.put(KEY_ERROR_CODE, code);
         obj.put(KEY_DETAILS, detail);
      } catch (JSONException ex) {
         Log.e(TAG, ex.getMessage());
      }
   }

   void addLinkTrace(String networkName, int signalStrength, String security, String apMac) {
      JSONObject obj = new JSONObject();
      try {
         obj.put(KEY_NETWORK_NAME, networkName);
         obj.put(KEY_NETWORK_NAME, networkName);
         obj.put(KEY_SIG_STRENTH, signalStrength);
         obj.put(KEY_SECURITY, security);
         obj.put(KEY_AP_MAC, apMac);

         mRecordStack.addFirst(new Pair<String, JSONObject>(KEY_LINK, obj));
      } catch (JSONException ex) {
         Log.e(TAG, ex.getMessage());
      }
   }

   void addPostAuthAmIOnTrace(String url, String userAgent,
         String resp, int httpStatus, boolean proxyused) {
      addAmIOnTrace(false, url, userAgent, resp, httpStatus, proxyused);
   }

   void addPreAuthAmIOnTrace(String url, String userAgent,
         String resp, int httpStatus, boolean proxyused) {
      addAmIOnTrace(true, url, userAgent, resp, httpStatus, proxyused);
   }

   /**
    * The entry is pushed before its fields are set. If a put fails, the partly filled object stays
    * on the stack. The boolean picks the key, AmION for pre-auth and PostAuthAmION for post-auth
    * checks.
    */
   private void addAmIOnTrace(boolean isPreAuth, String url, String userAgent,
         String resp, int httpStatus, boolean proxyused) {
      String key;

      if (isPreAuth) {
         key = KEY_AMION;
      } else {
         key = KEY_POSTAUTHAMION;
      }

      JSONObject obj = new JSONObject();
      mRecordStack.addFirst(new Pair<String, JSONObject>(key, obj));

      try {
         obj.put(KEY_URL, url);
         obj.put(KEY_USER_AGENT, userAgent);
         obj.put(KEY_RESPONSE, resp);
         obj.put(KEY_HTTP_STAT, httpStatus);
         obj.put(KEY_PROXY, proxyused);
      } catch (JSONException ex) {
         Log.e(TAG, ex.getMessage());
      }
   }

   /**
    * Empties the stack, so hasError is false and toString yields an empty Trace object afterwards.
    */
   void clearRecords() {
      Log.i("SQMDiag", "Diagnostic traces cleared.");
      mRecordStack.clear();
   }
}
