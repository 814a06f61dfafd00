/*
 * Describes an association failure by adding a failure reason and an API-credentials flag to the
 * connection mode and network held by ConnectivityPayload, and turns the reason into a numeric
 * failure code.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumAssociationFailReason;
import com.sollevel.constants.EnumConnectionMode;

public class AssociationFailedPayload extends ConnectivityPayload {
	
    protected final EnumAssociationFailReason mAssociationFailureReason;
    /**
     * Stays false when the three-argument constructor is used; only the four-argument constructor
     * sets it.
     */
    private boolean mIsCredFromApi = false;

	public AssociationFailedPayload(
			EnumAssociationFailReason associationFailReason,
			EnumConnectionMode connectionMode, BaseNetwork network) 
	{
		super(connectionMode, network);
		mAssociationFailureReason=associationFailReason;
	}
	
	public AssociationFailedPayload(
			EnumAssociationFailReason associationFailReason,
			EnumConnectionMode connectionMode, BaseNetwork network, boolean isCredFromApi){
		
		super(connectionMode, network);
		mAssociationFailureReason=associationFailReason;
		mIsCredFromApi = isCredFromApi;
	}
	
	public EnumAssociationFailReason getAssociationFailureReason()
	{
		return mAssociationFailureReason;
	}
	
	public boolean IsCredFromApi() {
    	return mIsCredFromApi;
	}
	
	/**
	 * Maps the reason to a code: FAILED_TO_OBTAIN_IP gives 19002, EAP_AUTHENTICATION_FAILURE 21001
	 * and EAP_CERTIFICATE_FAILURE 21002, while any other reason falls to the default 19001; a null
	 * reason makes the switch throw NullPointerException.
	 */
	public int getFailureCode()
	{
		int failureCode;
		
		switch(mAssociationFailureReason)
		{
			case FAILED_TO_OBTAIN_IP:
				failureCode=19002;
				break;
				
			case EAP_AUTHENTICATION_FAILURE:
				failureCode=21001;
				break;
				
			case EAP_CERTIFICATE_FAILURE:
				failureCode=21002;
				break;
			
			default:
				failureCode=19001;
		}
		
		return failureCode;
	}
}
