package com.sollevel.themis.probe;

/**
 * Delay before the next Themis probe while the connection manager stays idle. Each probe scheduled
 * without a reset waits longer, up to the last step; recovery probes use shorter steps.
 * resetSchedule starts over, when the connection manager leaves idle.
 */
public class ThemisProbeScheduler
{
    private static final long[] DISCOVERY_DELAYS_MS = { 60000L, 120000L, 300000L, 600000L, 1800000L };
    private static final long[] RECOVERY_DELAYS_MS = { 30000L, 60000L, 120000L, 300000L };

    private static int sStep = 0;

    public static synchronized long getProbeDelay(boolean isRecoveryProbe)
    {
        long[] delays = isRecoveryProbe ? RECOVERY_DELAYS_MS : DISCOVERY_DELAYS_MS;
        long delay = delays[Math.min(sStep, delays.length - 1)];
        sStep++;
        return delay;
    }

    public static synchronized void resetSchedule()
    {
        sStep = 0;
    }
}
