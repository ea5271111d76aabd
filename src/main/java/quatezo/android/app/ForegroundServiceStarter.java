/*
 * Thin static helper that starts the given intent as a foreground service through the application
 * object and returns the resulting component name.
 */
package quatezo.android.app;

import android.content.ComponentName;
import android.content.Intent;

public final class ForegroundServiceStarter {
    public static ComponentName startForegroundService(MobileClientApp mobileClientApp, Intent intent) {
        return mobileClientApp.startForegroundService(intent);
    }
}
