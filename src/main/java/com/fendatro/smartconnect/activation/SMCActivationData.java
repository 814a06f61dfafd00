package com.fendatro.smartconnect.activation;

/**
 * Base class of the data an activation is made with.
 */
public abstract class SMCActivationData {
}
