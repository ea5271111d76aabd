package quatezo.android.app;

import android.content.ComponentName;
import android.content.Intent;

public final /* synthetic */ class MobileClientApp$$ExternalSyntheticApiModelOutline0 {
    /**
     * Starts the given intent as a foreground service through this app instance and returns the
     * resulting component.
     */
    public static /* synthetic */ ComponentName m(MobileClientApp mobileClientApp, Intent intent) {
        return mobileClientApp.startForegroundService(intent);
    }
}
