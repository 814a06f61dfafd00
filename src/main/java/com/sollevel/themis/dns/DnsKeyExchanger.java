/*
 * Performs one key exchange over DNS and keeps the outcome on the instance for later reads through
 * the getters. performKeyExchange pads and hex-encodes the X and Y coordinates of the client
 * public key. It has the native JniHelper build a query with the configured host-name suffix,
 * sends it through DNSUtil, and has JniHelper decode the reply into a ThemisResponseMsgAction.
 * Only a THEMIS_SUCCESS action copies its payload into mResponseData, which is then parsed as JSON
 * for the caller id, client id and server key coordinates. Callers should check isSuccessful
 * before trusting the other getters.
 */
package com.sollevel.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.data.Config;
import com.sollevel.themis.Crypto;
import com.sollevel.themis.DNSUtil;
import com.sollevel.util.Log;

import org.json.JSONObject;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

/**
 * A class that makes dns key exchange request and stores the result
 */
public class DnsKeyExchanger
{
    private static String TAG = "OM.ThemisDns.KeyExchanger";
    /**
     * Set true only after all four JSON fields are read, so a missing field leaves this unchanged.
     */
    private boolean mSuccess = false;
    private String mCallerId;
    private String mClientId;
    private String mPublicKeyX;
    private String mPublicKeyY;
    /**
     * Starts empty rather than null, and is replaced only by the payload of a THEMIS_SUCCESS
     * action.
     */
    private String mResponseData = "";

    public boolean isSuccessful()
    {
        return mSuccess;
    }

    public String getCallerId()
    {
        return mCallerId;
    }

    public String getClientId()
    {
        return mClientId;
    }

    public String getPublicKeyX()
    {
        return mPublicKeyX;
    }

    public String getPublicKeyY()
    {
        return mPublicKeyY;
    }

    public String getResponseData()
    {
        return mResponseData;
    }

    public void performKeyExchange(Context context, ECPublicKeyParameters pubKey)
    {

        try
        {
            // Logs the unpadded lengths, since BigInteger.toByteArray can return a different
            // length for each coordinate.
            Log.d(TAG, "clientX len:",
                    String.valueOf(pubKey.getQ().getX().toBigInteger().
                            toByteArray().length),
                    " clientY len:",
                    String.valueOf(pubKey.getQ().getY().toBigInteger().
                            toByteArray().length));

            // Both coordinates go through the same padding before hex encoding, so the two strings
            // are built the same way.
            byte [] XX = Crypto.padTo66Bytes(pubKey.getQ().getX().toBigInteger().
                    toByteArray());

            String ClientXhexString = Crypto.toHex(XX);

            byte [] YY = Crypto.padTo66Bytes(pubKey.getQ().getY().toBigInteger().
                    toByteArray());
            String ClientYhexString = Crypto.toHex(YY);

            JniHelper jni = new JniHelper(context);
            JniHelper.ThemisMessageHeader header = new JniHelper.ThemisMessageHeader();
            String ClientCallerID = "0000000000000";
            Config mConfig = Config.getInstance(context);
            String mKronosDNSformat = mConfig.getKronosDnsHostNameSuffix();
            JniHelper.PreparedQuery preparedQuery = new JniHelper.PreparedQuery();
            // A nonzero result means no query was built and nothing is sent. The header filled
            // here is the same object later handed to the response decoder.
            int errorCode = jni.JniCreateThemisMsgKeyExchange(header, ClientCallerID, ClientXhexString,
                    ClientYhexString, mKronosDNSformat, preparedQuery);

            if (errorCode != 0) {
                Log.e("Could not create key exchange packet... error = ", errorCode);
            } else {
                DNSUtil dnsUtil = new DNSUtil();
                StringBuilder dataBuffer = new StringBuilder();

                // The reply text is collected in dataBuffer. An empty buffer is handled like a
                // failed send.
                boolean success = dnsUtil.sendDNSRequest(preparedQuery.query, 30000, dataBuffer);
                if (success && dataBuffer.length() > 0) {
                    JniHelper.ThemisResponseMsgAction Cryptoinfo = new JniHelper.ThemisResponseMsgAction();
                    // The outcome is read from the action in Cryptoinfo, not from a return value
                    // of this call.
                    jni.JniProcessThemisMsgKeyExchangeResponse(header, dataBuffer.toString(), Cryptoinfo);
                    if (processResponseMsgAction(Cryptoinfo)) {
                        // getString throws JSONException if a key is missing. The catch below then
                        // logs it, and mSuccess is never set.
                        JSONObject jDnsKey = new JSONObject(mResponseData);
                        mCallerId = jDnsKey.getString("id");
                        mClientId = jDnsKey.getString("cid");
                        mPublicKeyX = jDnsKey.getString("kx");
                        mPublicKeyY = jDnsKey.getString("ky");
                        mSuccess = true;
                    }
                } else {
                    Log.e(TAG, "No response from server, no Themis key available");
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Only THEMIS_SUCCESS copies the payload and returns true. Every other listed action returns
     * false and leaves mResponseData unchanged.
     */
    private boolean processResponseMsgAction(JniHelper.ThemisResponseMsgAction msg)
    {
        boolean res = false;
        switch (msg.getAction())
        {
            case THEMIS_SUCCESS:
                mResponseData = msg.mResponseData;
                res = true;
                break;
            case THEMIS_BAD_PACKET:
            case THEMIS_BAD_CRYPTO:
            case THEMIS_FAILURE:
                res = false;
                break;
            case THEMIS_MISC_FAILURE:
            case THEMIS_UNKNOWN:
                res = false;
                break;
        }
        return res;
    }
}
