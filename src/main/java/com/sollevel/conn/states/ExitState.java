package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;

/**
 * Final state of the connection manager; entering it stops the machine.
 */
public class ExitState extends ConnectionState
{
    public ExitState(ConnectionManagerSM owner)
    {
        super("ExitState", owner);
    }
}
