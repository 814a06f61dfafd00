package com.sollevel.update;

import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receiver.ProvisionReceiver;

/**
 * Base of the SDK parts that follow provisioning. mReceiver delivers OMProvisionEvents to
 * onProvisionCallback (on the main thread) once a subclass registers it with itself.
 */
public class OMObject implements ProvisionReceiver.Callback
{
    protected ProvisionReceiver mReceiver = new ProvisionReceiver();

    /**
     * Does nothing; subclasses act on the event and call this last.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
    }

    /**
     * True for a provisioning that completed with success.
     */
    protected boolean isProvisionSuccessful(ProvisionManager.ProvisionOperationState operationState,
            ProvisionManager.ProvisionResult result)
    {
        return operationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
                && result == ProvisionManager.ProvisionResult.SUCCESS;
    }
}
