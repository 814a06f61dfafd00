/*
 * Decides from the global policy XML whether a login error code on a network calls for the retry
 * that isAmIonRequired reports. The parser's callback fills two stores: error lists for all
 * networks go into commonErrors, and per-network lists go into networkLoginPolicy. initialize()
 * clears both and parses the file again. A lookup checks the common list before the network's own
 * list, and both checks use only entries of type 1.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.LoginError;
import com.sollevel.data.LoginErrorPolicyXml;
import com.sollevel.data.OMFilename;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginErrorPolicy {

    private String TAG = LoginErrorPolicy.class.getName();

    private static final OMFilename GLOBAL_CMPOLICY_XML_FILENAME = new OMFilename("GlobalCMPolicy", "XML");

    private HashMap<String, List<LoginError>> networkLoginPolicy;

    private List<LoginError> commonErrors;

    private LoginErrorPolicyXml loginErrorPolicyXml;

    public LoginErrorPolicy() {
        networkLoginPolicy = new HashMap<String, List<LoginError>>();

        commonErrors = new ArrayList<LoginError>();

        loginErrorPolicyXml = new LoginErrorPolicyXml(new LoginErrorPolicyXml.ILoginErrorPolicyReceiver() {

            @Override
            public void onNetworkFound(String network, List<LoginError> loginErrors) {
                // A network reported twice keeps only its last list.
                networkLoginPolicy.put(network, loginErrors);
            }

            @Override
            public void onErrorsFound(List<LoginError> errorList) {
                // Appends rather than replaces, so several common sections in one file accumulate.
                commonErrors.addAll(errorList);
            }
        });
    }

    public void initialize(Context ctx) {

        // Both stores are cleared before reloading; without this commonErrors would keep growing,
        // because its callback appends.
        networkLoginPolicy.clear();

        commonErrors.clear();

        load(ctx);
    }

    private void load(Context ctx) {
        Config.EnumFileLocation[] fileLocations = { Config.EnumFileLocation.AppProfile };
        Config config = Config.getInstance(ctx);
        File file = config.findConfigFile(fileLocations, GLOBAL_CMPOLICY_XML_FILENAME);
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            try {
                try {
                    fis = new FileInputStream(file);
                    loginErrorPolicyXml.readXML(fis);
                } catch (Exception e) {
                    Log.e(TAG, "Exception:", e.getMessage());
                }
            } finally {
                close(fis);
            }
        }
    }

    private void close(FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException:", e.getMessage());
            }
        }
    }

    public boolean isAmIonRequired(String network, int errorCode) {

        boolean result = false;

        // Example: if a common type-1 entry lists 17, code 17 returns true on any network without
        // the per-network list being read.
        result = isRetryFound(1, commonErrors, errorCode);

        if (!result) {
            // A network absent from the file has no list, so the result then rests on the common
            // errors alone.
            List<LoginError> errorList = networkLoginPolicy.get(network);
            if (errorList != null) {
                result = isRetryFound(1, errorList, errorCode);
            }
        }

        Log.i(
                TAG,
                new Object[] { String.format("AMION retry for %s %d  result: %s", network, errorCode,
                        result) });
        return result;
    }

    private boolean isRetryFound(int type, List<LoginError> errorsList, int error) {

        // Stops at the first entry of the requested type whose error list is non-null and answers
        // from that list alone; later entries of the same type are not consulted.
        for (LoginError loginError : errorsList) {
            if (loginError.type == type) {
                if (loginError.errors != null) {
                    return loginError.errors.contains(error);
                }
            }
        }
        return false;
    }
}
