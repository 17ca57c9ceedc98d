// Stand-in for Fabric: with() starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // Returns a fresh object and starts no kits; the real Fabric.with initializes them.
        return new Fabric();
    }
}
