/*
 * Keeps a table of inflight portal URL maps keyed by SSID, which callers read through
 * getInFlightUrlMap. The constructor wires the XML parser's callback straight into that table.
 * initialize() clears the table, seeds the built-in entry for one SSID, then parses the global
 * policy file, so a file entry for the same SSID replaces the default map. Before initialize()
 * runs, a lookup returns null for every SSID.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.InflightPolicyXml;
import com.sollevel.data.InflightUrl;
import com.sollevel.data.InflightUrlMap;
import com.sollevel.data.OMFilename;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class InflightPolicy {
    private String TAG = InflightPolicy.class.getName();
    private static final OMFilename GLOBAL_CMPOLICY_XML_FILENAME = new OMFilename("GlobalCMPolicy", "XML");
    private static final String URL_HEALTH_CHECK = "https://www.inflight-portal.example/portal/v1/healthcheck";
    private static final String URL_SERVICE_STATUS = "https://www.inflight-portal.example/portal/v1/connState";
    private static final String URL_ACTIVATE_DEVICE = "https://www.inflight-portal.example/portal/v1/activatedevice";
    private static final String URL_ACTIVATION_STATE = "https://www.inflight-portal.example/portal/v1/activationstate";

    private String UNITED_SSID = "United_Wi-Fi";

    /**
     * Keys are matched exactly and case-sensitively as HashMap keys. A later put for the same SSID
     * replaces the whole URL map, not single URLs within it.
     */
    private HashMap<String, InflightUrlMap> mInflightUrlStore;

    private InflightPolicyXml inflightPolicyXml;

    public InflightPolicy() {
        mInflightUrlStore = new HashMap<String, InflightUrlMap>();
        inflightPolicyXml = new InflightPolicyXml(new InflightPolicyXml.IInflightNetworkReceiver() {

            @Override
            public void onNetworkUrlInfo(String ssid, InflightUrlMap inflightUrlMap) {
                // Called by the parser for each network it reports, so during load() inside
                // initialize().
                mInflightUrlStore.put(ssid, inflightUrlMap);
            }
        });
    }

    public void initialize(Context context) {
        // Order matters: clearing drops entries from an earlier run, and seeding before load()
        // lets the file override the defaults rather than the reverse.
        mInflightUrlStore.clear();
        initUnitedUrl();
        load(context);
    }

    /**
     * Registers the built-in default URLs for the inflight SSID.
     */
    private void initUnitedUrl() {
        // All four default URLs share this id and user agent.
        int id = 15;
        String userAgent = "PortalConnect";
        InflightUrlMap inflightUrlMap = new InflightUrlMap();
        inflightUrlMap.put("PortalStatus", new InflightUrl(URL_HEALTH_CHECK, userAgent, id));
        inflightUrlMap.put("ServiceStatus", new InflightUrl(URL_SERVICE_STATUS, userAgent, id));
        inflightUrlMap.put("ActivateDevice", new InflightUrl(URL_ACTIVATE_DEVICE, userAgent, id));
        inflightUrlMap.put("ActivationState", new InflightUrl(URL_ACTIVATION_STATE, userAgent, id));
        mInflightUrlStore.put(UNITED_SSID, inflightUrlMap);
    }

    private void load(Context context) {
        Config.EnumFileLocation[] fileLocations = { Config.EnumFileLocation.AppProfile };
        Config config = Config.getInstance(context);
        File file = config.findConfigFile(fileLocations, GLOBAL_CMPOLICY_XML_FILENAME);
        // A missing file is not an error; the table then holds only the built-in entry.
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            try {
                try {
                    fis = new FileInputStream(file);
                    inflightPolicyXml.readXML(fis);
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

    public InflightUrlMap getInFlightUrlMap(String ssid) {
        return mInflightUrlStore.get(ssid);
    }

}
