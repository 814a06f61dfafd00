package com.sollevel.demeter;

/**
 * What the perceptron asks DemeterManager to do with a scan: open a new inactive collection, merge
 * into the current one, close it and open a new one, or close it.
 */
public enum EnumDemeterEventType {
    START,
    RESTART,
    MERGE,
    STOP
}
