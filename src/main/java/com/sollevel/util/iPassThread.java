/*
 * A Thread subclass whose two constructors just pass the runnable, and optionally a thread name,
 * to Thread.
 */
package com.sollevel.util;

/**
 * Worker thread of the SDK.
 */
public class iPassThread extends Thread
{
    public iPassThread(Runnable runnable)
    {
        super(runnable);
    }

    public iPassThread(Runnable runnable, String name)
    {
        super(runnable, name);
    }
}
