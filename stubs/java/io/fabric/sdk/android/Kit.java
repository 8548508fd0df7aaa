// Stand-in for Fabric's Kit: a component that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
