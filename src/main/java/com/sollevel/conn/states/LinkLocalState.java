package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;

/**
 * The link got only a link-local address. The machine leaves this state only through a new
 * connect request, a disconnect or a link drop.
 */
public class LinkLocalState extends ConnectionState
{
    public LinkLocalState(ConnectionManagerSM owner)
    {
        super("LinkLocalState", owner);
    }
}
