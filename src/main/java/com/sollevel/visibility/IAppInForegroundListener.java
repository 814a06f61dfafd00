package com.sollevel.visibility;

/**
 * Told when the application comes to the foreground.
 */
public interface IAppInForegroundListener {

    void onAppInForeground();
}
