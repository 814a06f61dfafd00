/*
 * Event tracking one probe of a Wi-Fi network: the network, auth method, accumulator and session
 * id are final and set at construction, while the completion type and the Themis AP response can
 * change and are filled in later through setters. Both of those stay null until their setters are
 * called, so readers must handle null.
 */
package com.sollevel.events;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.themis.ThemisAPResponse;

/**
 * This event describes the progress of a probe of a Wi-Fi network:
 * started, associated, successful, failed or aborted
 *
 */
public class OMThemisProbeEvent extends OMEvent {

    public enum ProbeCompletionType {
        STARTED, ASSOCIATED, SUCCESSFUL, FAILED, ABORTED
    }

    private final WiFiNetwork mProbingNetwork;
    private final OMAccumulator mAccumulator;
    private final EnumAuthenticationMethod mAuthMethod;
    private final String mSessionId;
    /**
     * Neither constructor assigns this; it changes only through setCompletionType.
     */
    private ProbeCompletionType mCompletionType;
    private ThemisAPResponse mThemisAPResponse;

    public OMThemisProbeEvent(WiFiNetwork network, EnumAuthenticationMethod authMethod, OMAccumulator accumulator) {
        // Delegates with an empty session id, so events built this way never return null from
        // getSessionId.
        this(network, authMethod, accumulator, "");
    }

    public OMThemisProbeEvent(WiFiNetwork probingNetwork, EnumAuthenticationMethod authMethod,
            OMAccumulator accumulator, String sessionId) {
        mAccumulator = accumulator;
        mProbingNetwork = probingNetwork;
        mAuthMethod = authMethod;
        mSessionId = sessionId;
    }

    public OMAccumulator getAccumulator() {
        return mAccumulator;
    }

    public WiFiNetwork getProbingNetwork() {
        return mProbingNetwork;
    }

    public String getSessionId() {
        return mSessionId;
    }
    
    public void setCompletionType(ProbeCompletionType completionType) {
        mCompletionType = completionType;
    }

    public EnumAuthenticationMethod getAuthMethod() {
        return mAuthMethod;
    }

    public ProbeCompletionType getCompletionType() {
       return mCompletionType;
    }

    public ThemisAPResponse getThemisAPResponse() {
        return mThemisAPResponse;
    }

    /**
     * No validation is done; passing null clears a response stored earlier.
     */
    public void setThemisAPResponse(ThemisAPResponse themisAPResponse) {
        this.mThemisAPResponse = themisAPResponse;
    }
}
