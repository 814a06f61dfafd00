/*
 * Holds the single answer flag telling whether the perceptron is trained.
 */
package com.cytaren.demeter;

/**
 * Answer of PerceptronJniHelper.isPerceptronTrained.
 */
public class PerceptronResponse
{
    public boolean isPerceptronTrained;
}
