package quatezo.android.app;

import android.os.Build;

import quatezo.android.util.GenericListener;

/**
 * The desk phone hardware the app may run on (handset hook, message light). Type 0 means an
 * ordinary phone or tablet; 1 and 2 are the supported desk phone models, 3 any other model of
 * the desk phone maker.
 */
public class Deskphone {
    private static final String LOG_TAG = Deskphone.class.getSimpleName();

    private final int mType;
    private GenericListener mIncallListener;

    public Deskphone() {
        int type = 0;
        if (Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("grandstream")) {
            type = Build.MODEL.startsWith("GXV3370") ? 1 : Build.MODEL.startsWith("GXV3380") ? 2 : 3;
        }
        mType = type;
        ClientLog.i(LOG_TAG, "type=" + mType);
    }

    public int getType() {
        return mType;
    }

    public boolean isAvailable() {
        return mType != 0;
    }

    public void setLight(boolean on) {
        ClientLog.d(LOG_TAG, "setLight " + on + (isAvailable() ? "" : " (no desk phone)"));
    }

    /**
     * The listener gets invoke(onHook) when the handset is put down (true) or lifted (false)
     * during a call; null removes it.
     */
    public void setIncallListener(GenericListener listener) {
        mIncallListener = listener;
    }
}
