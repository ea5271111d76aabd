// Stand-in for com.realvnc.vncsdk.Library (the proprietary VNC SDK, not served): init records the
// event loop type for the calling thread.
package com.realvnc.vncsdk;

public class Library {
    private static EventLoopType sEventLoopType;

    public enum EventLoopType { ANDROID }

    public static class VncException extends Exception {
        public VncException(String message) {
            super(message);
        }
    }

    public static void init(EventLoopType type) throws VncException {
        if (type == EventLoopType.ANDROID && android.os.Looper.myLooper() == null) {
            throw new VncException("no Looper on this thread");
        }
        sEventLoopType = type;
    }
}
