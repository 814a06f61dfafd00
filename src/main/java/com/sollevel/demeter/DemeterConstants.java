/*
 * Shared int and String constants for the package: a failure/success code pair, the prefix and
 * unit for frequency labels, and nested groups of string codes and ranked int levels that other
 * classes compare against.
 */
package com.sollevel.demeter;

/**
 * Constants used by Demeter code
 */
interface DemeterConstants
{
    int FAILED = 0;
    int SUCCESS = 1;
    String FREQ_PREFIX = "F";
    String FREQ_UNIT = "MHz";

    interface AssocResult
    {
        String VALIDIP = "ValidIP";
        String FAILEDIP = "FailedIP";
    }

    interface AmIOnType
    {
        String EAP_AUTH = "8021x";
        String CAPTIVEPORTAL = "captiveportal";
        String PERSONAL = "personal";
        String INHERITED = "inherited";
    }

    interface ConnectionSource
    {
        String USER = "user";
        String PROBE = "probe";
        String AUTO = "auto";
        String OS = "os";
    }

    /**
     * Ranks rise with confidence, so LOW < MEDIUM < HIGH holds when ranks are compared
     * numerically.
     */
    interface ActivityConfidenceRank {
        int LOW = 0;
        int MEDIUM = 1;
        int HIGH = 2;
    }

    interface RedirectType
    {
    	int MANUAL = 0;
    	int AUTOMATIC = 1;
    }
}
