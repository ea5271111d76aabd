package quatezo.android.app;

/**
 * Told the outcome of an attach: 0 done, 100 quick attach (0 may follow), 1 failed, 2 malformed
 * server URL, 3 timeout, 4 account locked, 5 authentication failed, 6 connection error, 7 feature
 * not licensed, 8 tablet not licensed, 9 licensed for one device only.
 */
public interface AttachHelperListener {
    void onAttachComplete(int errorCode);
}
