package com.sollevel.uicallbacks;

/**
 * The user's answer to an alert or notification shown through ICoreCallback.
 */
public interface INotificationsInteractCallback
{
    /** The user accepted. */
    void onAccept();

    /** The user rejected. */
    void onReject();

    /** The alert went away without an explicit answer. */
    void onDefault();
}
