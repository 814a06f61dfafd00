// Stand-in for the Fabric SDK's Kit: a component started by Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
