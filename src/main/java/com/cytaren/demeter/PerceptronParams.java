package com.cytaren.demeter;

/**
 * Input handed to the native perceptron (PerceptronJniHelper.train/predict). The native code
 * reads its fields; the library is never loaded, and no Java code sets any.
 */
public class PerceptronParams
{
}
