package com.fendatro.smartconnect;

/**
 * Checked error thrown by the SDK's public API, e.g. when it is used before
 * {@link SolleVel#initialize} or given invalid arguments.
 */
public class SMCException extends Exception {

    private static final long serialVersionUID = 1L;

    public SMCException(String message) {
        super(message);
    }
}
