package com.sollevel.preauth.data;

/**
 * Outcome of executing a pre-auth action.
 */
public class PreAuthActionResult
{
    public boolean actionExecuted;
    /** True when the action already ended the attempt, so no login may follow. */
    public boolean doNotProceedForLogin;
}
