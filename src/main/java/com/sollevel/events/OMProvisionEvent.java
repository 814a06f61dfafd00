package com.sollevel.events;

import com.sollevel.update.ProvisionManager;

/**
 * Progress of a provisioning operation. isStartUp is true for the provisioning done when the
 * SDK starts; isPersistentWifiScan tells whether Wi-Fi scanning stays on.
 */
public class OMProvisionEvent extends OMEvent {

    private final ProvisionManager.ProvisionOperationState mOperationState;
    private final ProvisionManager.ProvisionResult mResult;
    private final boolean mIsStartUp;
    private final boolean mIsPersistentWifiScan;

    public OMProvisionEvent(ProvisionManager.ProvisionOperationState operationState,
            ProvisionManager.ProvisionResult result, boolean isStartUp,
            boolean isPersistentWifiScan) {
        mOperationState = operationState;
        mResult = result;
        mIsStartUp = isStartUp;
        mIsPersistentWifiScan = isPersistentWifiScan;
    }

    public ProvisionManager.ProvisionOperationState getOperationState() {
        return mOperationState;
    }

    public ProvisionManager.ProvisionResult getResult() {
        return mResult;
    }

    public boolean isStartUp() {
        return mIsStartUp;
    }

    public boolean isPersistentWifiScan() {
        return mIsPersistentWifiScan;
    }
}
