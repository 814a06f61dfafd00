/*
 * Event carrying the connect code of a successful FLT1 login; the authenticator moves to done and
 * reports it.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthSuccessEvt extends StateMachineEvent
{
    int mConnectCode = 0;
    public AuthSuccessEvt(int connectCode){
        super("AuthSuccessEvt");
        mConnectCode = connectCode;
    }
    
    public int getConnectCode() {
        return mConnectCode;
    }
}
