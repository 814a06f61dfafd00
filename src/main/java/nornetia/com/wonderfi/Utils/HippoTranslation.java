/*
 * Keeps one process-wide table of translated UI strings and looks texts up in it. The table is
 * filled either from the server through GetRequests.getTranslation or from a stored response
 * string passed to setSelectedLanguage. Both expect a JSON object holding a "message" object of
 * text-to-translation pairs and an "updateDate" string. Until one of them succeeds, translate
 * returns its input unchanged.
 */
package nornetia.com.wonderfi.Utils;

import android.content.Context;

import com.sollevel.util.Log;

import nornetia.com.wonderfi.Interfaces.TransactionResponseListener;
import nornetia.com.wonderfi.Network.GetRequests;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HippoTranslation {

    private static HippoTranslation instance = null;

    private JSONObject jsonObj;
    private String lastUpdate;
    private Context context;

    /**
     * The constructor is private, so getInstance is the only way to create the object. The context
     * passed on the first call is the one kept.
     */
    private HippoTranslation(Context context) {
        this.context = context;
    }


    public void getTranslationFromServer(String language, final TransactionResponseListener listener){
        GetRequests.getTranslation(language, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) listener.onError(e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {

                    // the body can only be read once
                    String body = response.body().string();
                    JSONObject jObj = new JSONObject(body);
                    // This runs on the HTTP client's callback thread. The listener receives the
                    // raw body, which is in the same format that setSelectedLanguage parses.
                    jsonObj = jObj.getJSONObject(Keys.MESSAGE);
                    lastUpdate = jObj.getString("updateDate");
                    if (listener != null) listener.onSuccess(body);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is reported to the listener as an error with a null message.
                    if (listener != null) listener.onError(null);
                }

            }
        });
    }

    public static HippoTranslation getInstance(Context context){
        if (instance == null) {
            instance = new HippoTranslation(context);
        }
        return instance;
    }

    /**
     * The keyword check only writes a log line. The result comes from a lookup by the original,
     * case-sensitive text, and falls back to that text when no table is loaded or the key is
     * absent. For example, a missing "Settings" returns "Settings".
     */
    public String translate(String textValue){
        String tmp = textValue.toLowerCase();
        if (tmp.contains("Usage".toLowerCase()) || tmp.contains("You are connected to".toLowerCase()) || tmp.contains("active".toLowerCase()) ||
                tmp.contains("Get Pass Now".toLowerCase())){
            Log.i("jdoe test", "STOP!!");
        }
        return (jsonObj != null) ? jsonObj.optString(textValue, textValue) : textValue;
    }

    public void setSelectedLanguage(String languageTxts) {
        try {

            JSONObject jObj = new JSONObject(languageTxts);
            // A parse error is only printed. If it occurs before this line, the previous table
            // stays in use.
            jsonObj = jObj.getJSONObject("message");
            lastUpdate = jObj.getString("updateDate");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
