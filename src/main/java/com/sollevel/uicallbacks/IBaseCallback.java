package com.sollevel.uicallbacks;

/**
 * Marker for the callback a client may pass to SolleVel.initialize. Only an ICoreCallback is
 * used; any other implementation is replaced by the SDK's default callback.
 */
public interface IBaseCallback
{
}
