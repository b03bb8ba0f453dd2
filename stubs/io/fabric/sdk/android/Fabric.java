package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric kit loader of the crash reporting service, which no registry serves.
 * It only keeps the kits it is given; nothing is reported anywhere.
 */
public class Fabric {
    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric(kits);
    }
}
