package com.sollevel.constants;

/**
 * How an activation was started.
 */
public enum ActivationMode {
    NONE,
    URL_DRIVEN
}
