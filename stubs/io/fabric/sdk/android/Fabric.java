package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric kit loader of the crash reporting service, which no registry serves.
 * It starts nothing; no crash or event is reported anywhere.
 */
public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
