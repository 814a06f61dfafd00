package com.sollevel.preauth.data;

/**
 * One action of a pre-auth network: executed when its pass criteria hold on the landing page.
 */
public class PreAuthAction
{
    /** Condition ids joined by operators, e.g. "c1.AND.c2". */
    public String passCriteria;
    public Execute execute = new Execute();

    public static class Execute
    {
        /** "useAuth", "blacklist" or "showNotification". */
        public String command;
        public String value;
        /** "disconnectNetwork", "stayAssociatedToNetwork" or "proceedToLogin". */
        public String nextCommand;
    }
}
