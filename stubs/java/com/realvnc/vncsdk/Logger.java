// Stand-in for com.realvnc.vncsdk.Logger (the proprietary VNC SDK, not served): SDK messages go
// to logcat.
package com.realvnc.vncsdk;

public class Logger {
    private static boolean sAndroidLogger;

    public static void createAndroidLogger() {
        sAndroidLogger = true;
        android.util.Log.i("vncsdk", "Android logger created");
    }
}
