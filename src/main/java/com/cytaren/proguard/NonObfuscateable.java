package com.cytaren.proguard;

/**
 * Marker for classes whose names and fields must survive obfuscation, because native code or
 * JSON mapping reads them by name.
 */
public interface NonObfuscateable
{
}
