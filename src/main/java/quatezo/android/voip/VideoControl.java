/*
 * Manages the device camera for video calls: it opens and configures the camera on one background
 * handler thread, shows its preview in a TextureView, feeds preview frames to a PjCamera callback,
 * and tells the PAL service when to start, stop, rotate or switch video. Incoming video is drawn
 * into remote SurfaceTextures, which are wrapped as Surfaces and handed to native code by window
 * index. Start requests made before their surfaces exist are remembered in mPreviewShouldStart and
 * mVideoShouldStart and replayed when the textures arrive. Camera work is posted to the same
 * handler, so it runs one step at a time in call order, while the flags are also set on the
 * caller's thread. Display rotation drives both the local preview orientation and the rotation
 * sent to the call.
 */
package quatezo.android.voip;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.service.PalServiceListener;

import org.pjsip.PjCamera;
import org.pjsip.PjCameraInfo;

/**
 * VideoControl - take care of the phone's camera(s). Does PAL / PJ calls
 * to get it displayed on a view on the screen and sent over the wire.
 * Also holds RxSurface for PAL.
 */

public class VideoControl {
    private static final String LOG_TAG = "VideoControl";

    /** instance */
    private static VideoControl sInstance = null;

    /** preview params */
    private int mPreviewWidth = 640;
    /**
     * Default capture size; setParams and the video quality setting can override it, and every
     * camera and PAL call reads it from here.
     */
    private int mPreviewHeight = 480;
    /**
     * Stored in whole frames per second; it is multiplied by 1000 again wherever a camera fps
     * range or setParams needs the scaled form.
     */
    private int mPreviewFps = 15;
    private int mPreviewFormat = ImageFormat.NV21;

    /** surface textures */
    private SurfaceTexture mPreviewSurfaceTexture;
    /**
     * Non-null only while a remote view has a live texture; startSendingVideo uses this to decide
     * whether to defer.
     */
    private SurfaceTexture mRemoteSurfaceTexture;

    /** listener */
    abstract static class ChangeListener {
        /**
         * Called with no arguments after sending starts or stops; subclasses read the new state
         * from this class.
         */
        void onChange () { }
    }
    /**
     * Keyed by caller-chosen name, so adding under an existing key replaces the earlier listener.
     */
    private HashMap<String, ChangeListener> mListeners = new HashMap<String, ChangeListener> ();

    private int mRxCount;
    private boolean mIsReceiving;
    private boolean mCroppedMode = true;

    /**
     * Passed to setPreviewCallback when the preview starts, so it receives the captured frames; if
     * it is still null, no callback is installed.
     */
    private PjCamera mPjCamera = null;

    /**
     * Owned by the handler thread: it is opened, reconfigured and released only inside posted
     * runnables.
     */
    private Camera mCamera = null;
    /**
     * Holds one of the CameraInfo facing constants, and the code passes it directly as the index
     * to Camera.open and Camera.getCameraInfo.
     */
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Set to true on the caller's thread before the open runnable runs, and reset to false if
     * opening or attaching the texture fails.
     */
    private boolean mPreviewRunning = false;
    private boolean mIsSending = false;
    // NOTE: avoid start/stop/start when we need to send but have no camera view/surface
    private boolean mPreviewShouldStart = false;
    /**
     * Set when sending is requested before a remote texture exists or while the preview is still
     * waiting; cleared once sending really starts.
     */
    private boolean mVideoShouldStart = false;

    private final HandlerThread mThread;
    private final Handler mHandler;

    /** ctor */
    private VideoControl () {
        ClientLog.i (LOG_TAG, "VideoControl created");

        // handler thread for async camera calls
        mThread = new HandlerThread (LOG_TAG);
        mThread.start ();
        // One looper for all camera work means the runnables below never overlap and run in the
        // order they were posted.
        mHandler = new Handler (mThread.getLooper ());

        // deskphone or devices with fewer than two cameras use camera 0
        if (AppUtility.isDeskphone () || (Camera.getNumberOfCameras () < 2)) {
            // With fewer than two cameras the back-facing constant is chosen, and that value is
            // also used as the camera index.
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    /**
     * get instance
     * @return instance
     */
    public static VideoControl getInstance () {
        // Created on the first call, which also starts the handler thread; later calls return the
        // same object.
        if (sInstance == null) {
            sInstance = new VideoControl ();
        }
        return sInstance;
    }

    /** release resources */
    public void release () {
        ClientLog.i (LOG_TAG, "release");

        // Only the camera is released here; the handler thread keeps running.
        stopPreview ();
    }

    /** Camera info/test that doesn't need an existing View/Surface */
    static void Info () {
        ClientLog.v (LOG_TAG, "Info");

        // Each camera is opened, its parameters are logged, and it is released again; a camera
        // that fails to open is logged and skipped.
        int numberOfCameras = Camera.getNumberOfCameras ();
        ClientLog.i (LOG_TAG, "Info: camera count=" + numberOfCameras);
        for (int i = 0; i < numberOfCameras; i++) {
            final Camera camera;
            try {
                camera = Camera.open (i);
            }
            catch (final RuntimeException e) {
                ClientLog.e (LOG_TAG, "exception when opening camera id=" + i + " " + e.getMessage ());
                continue;
            }
            Camera.CameraInfo info = new Camera.CameraInfo ();
            Camera.getCameraInfo (i, info);
            ClientLog.i (LOG_TAG, "camera " + i + ": " + ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? "front" : "back") + " orientation " + info.orientation);
            try {
                Camera.Parameters param = camera.getParameters ();
                // A failure while reading parameters is caught, so the camera below is still
                // released.
                logCameraParams (param);
            }
            catch (final Exception e) {
                ClientLog.e (LOG_TAG, "exception reading camera info: " + e.getMessage ());
            }
            camera.release ();
            ClientLog.i (LOG_TAG, "Info: camera released");
        }
    }

    /**
     * update display rotation (new surface has been created/changed)
     * @param rotation new display rotation
     */
    /* package */ void updateDisplayRotation (final int rotation) {
        ClientLog.i (LOG_TAG, "updateDisplayRotation: rotation=" + rotation);

        // Stored before the update is posted, so the handler runnable computes angles from the new
        // rotation.
        this.mDisplayRotation = rotation;
        updateCameraAndPreviewOrientation ();
    }

    /**
     * get valid display orientation
     * @return valid display orientation
     */
    private int getDisplayOrientation () {
        return getPreferredOrientation (true);
    }

    /**
     * get valid capture orientation
     * @return valid capture orientation
     */
    private int getCaptureOrientation () {
        return getPreferredOrientation (false);
    }

    /**
     * get preferred orientation
     * @param forDisplay for display
     * @return preferred orientation
     */
    private int getPreferredOrientation (final boolean forDisplay) {
        // 1. get screen orientation
        int screenOrientation = 0;
        // Maps the Surface rotation constant to degrees; any value other than the three named ones
        // counts as 0.
        switch (mDisplayRotation) {
            case Surface.ROTATION_90: screenOrientation = 90; break;
            case Surface.ROTATION_180: screenOrientation = 180; break;
            case Surface.ROTATION_270: screenOrientation = 270; break;
            default: break; // ROTATION_0
        }

        // 2. camera orientation
        Camera.CameraInfo info = new Camera.CameraInfo ();
        // Reads the facing and mount angle of the currently selected camera on each call, so the
        // result follows camera switches.
        Camera.getCameraInfo (mCameraId, info);
        ClientLog.i (LOG_TAG, "getPreferredOrientation: screen=" + screenOrientation + " camera=" + info.orientation + " (" + info.facing + ")" + " forDisplay=" + forDisplay);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { // front cam
            // Front camera example: mount 270 with screen 0 gives capture 270, and the display
            // mirror gives (360-270)%360 = 90; with screen 90 it gives (270+90)%360 = 0 for both.
            result = (info.orientation + screenOrientation) % 360;
            if (forDisplay) {
                result = (360 - result) % 360; // mirror for display
            }
        }
        else { // back cam
            // Back camera example: mount 90 with screen 0 gives display (90-0+360)%360 = 90 and
            // capture (360-90)%360 = 270; adding 360 keeps the value positive when the screen
            // angle exceeds the mount angle.
            result = (info.orientation - screenOrientation + 360) % 360;
            if (!forDisplay) {
                result = (360 - result) % 360;
            }
        }
        ClientLog.i (LOG_TAG, "getPreferredOrientation: result=" + result);
        return result;
    }

    /** update orientation of camera preview and of PAL capture */
    private void updateCameraAndPreviewOrientation () {
        // Posted so it runs after any open or release already queued; a preview restart therefore
        // sees the camera state that those steps leave behind.
        mHandler.post (new Runnable () {
            @Override
            public void run () {
                ClientLog.d (LOG_TAG, "updateCameraAndPreviewOrientation mCamera=" + mCamera + " mPreviewRunning=" + mPreviewRunning);

                // 1. set local camera capture display orientation
                if (null != mCamera && mPreviewRunning) {
                    int degrees = getDisplayOrientation ();
                    ClientLog.i (LOG_TAG, "updateCameraAndPreviewOrientation: set camera rotation to " + degrees);
                    try {
                        // The preview is stopped, its orientation and size are reapplied, then it
                        // is restarted; an exception from any of these is logged, and the preview
                        // may stay stopped.
                        mCamera.stopPreview ();

                        mCamera.setDisplayOrientation (degrees);

                        android.hardware.Camera.Parameters param = mCamera.getParameters ();
                        ClientLog.i (LOG_TAG, "updateCameraAndPreviewOrientation: preview size=" + mPreviewWidth + "x" + mPreviewHeight);
                        param.setPreviewSize (mPreviewWidth, mPreviewHeight);
                        mCamera.setParameters (param);
                        mCamera.startPreview ();
                    }
                    catch (final RuntimeException e) {
                        ClientLog.e (LOG_TAG, "updateCameraAndPreviewOrientation exception: " + e.getMessage ());
                    }
                }

                // 2. set pj capture (send) orientation
                String cid = getActiveCallCid ();
                // Rotation for the outgoing stream is sent only when a call with a non-empty CID
                // exists; otherwise only an error is logged.
                if (null != cid && !cid.isEmpty ()) {
                    int degrees = getCaptureOrientation ();
                    MobileClientApp.sPalService.palRotateVideo (cid, degrees);
                    ClientLog.i (LOG_TAG, "updateCameraAndPreviewOrientation: set PAL rotation to " + degrees);
                }
                else {
                    ClientLog.e (LOG_TAG, "updateCameraAndPreviewOrientation: no active call");
                }
            }
        });
    }

    /**
     * log camera capabilities/current params
     * @param param
     */
    private static void logCameraParams (final Camera.Parameters param) {
        Camera.Size csize = param.getPreviewSize ();
        // Builds one log line with the current preview size, fps range and format, followed by the
        // supported sizes, formats and fps ranges.
        String descr = " current: " + csize.height + "x" + csize.width;

        int []fpsRange = new int[2];
        param.getPreviewFpsRange (fpsRange);
        descr += "@" + fpsRange[0] + "-" + fpsRange[1];
        descr += " format=" + param.getPreviewFormat ();

        descr += " supported: sizes=";
        List<Camera.Size> sl = param.getSupportedPreviewSizes ();
        for (final Camera.Size s : sl) {
            descr += s.width + "x" + s.height + " ";
        }

        descr += " formats=" + TextUtils.join (",", param.getSupportedPreviewFormats ());

        descr += " fps=";
        List<int []> fl = param.getSupportedPreviewFpsRange ();
        for (int []r : fl) {
            // Ranges shorter than two entries are skipped, so they never cause an index error.
            if (r.length >= 2) {
                descr += r[0] + "-" + r[1] + " ";
            }
        }
        ClientLog.i (LOG_TAG, "camera params: " + descr);
    }

    /**
     * set resolution and framerate for preview
     * @param width
     * @param height
     * @param framerate framerate * 1000
     * @param format
     */
    public void setParams (final int width, final int height, final int framerate, final int format) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        // Integer division, so for example 15000 becomes 15 and 29970 becomes 29.
        mPreviewFps = framerate / 1000;
        mPreviewFormat = format;

        // use vid quality from settings
        final String vidQ = UserInfo.getVideoQuality ();
        // A non-empty quality setting overrides the size passed in; a setting that matches none of
        // the patterns keeps the passed size.
        if (!vidQ.isEmpty ()) {
            // QCIF must be tested before CIF, because any string containing QCIF also contains CIF
            // and would otherwise map to 352x288.
            if (vidQ.contains ("QCIF")) {
                mPreviewWidth = 176;
                mPreviewHeight = 144;
            }
            else if (vidQ.contains ("CIF")) {
                mPreviewWidth = 352;
                mPreviewHeight = 288;
            }
            else if (vidQ.contains ("640x480")) {
                mPreviewWidth = 640;
                mPreviewHeight = 480;
            }
            else if (vidQ.contains ("720")) {
                mPreviewWidth = 1280;
                mPreviewHeight = 720;
            }
            else if (vidQ.contains ("1080")) {
                mPreviewWidth = 1920;
                mPreviewHeight = 1080;
            }
        }

        ClientLog.i (LOG_TAG, "setParams: " + mPreviewHeight + "x" + mPreviewWidth + "@" + mPreviewFps);
    }

    /**
     * open the camera and start the preview on the handler thread,
     * or defer until the preview surface is available
     */
    public void startPreview () {
        // Without a preview texture the request is only remembered; setPreviewSurfaceTexture calls
        // this method again once the texture arrives.
        if (mPreviewSurfaceTexture == null) {
            ClientLog.i (LOG_TAG, "startPreview: no surface yet");
            mPreviewShouldStart = true;
            return;
        }
        mPreviewShouldStart = false;
        // Marked running before the post so isPreview and setPalCamera already see a running
        // preview while the open is still queued.
        mPreviewRunning = true;
        mHandler.post (new Runnable () {
            @Override
            public void run () {
                ClientLog.i (LOG_TAG, "startPreview");

                /* existing camera? */
                if (null != mCamera) {
                    // A camera left open by an earlier start is reused as it is rather than opened
                    // a second time.
                    ClientLog.e (LOG_TAG, "startPreview but camera object still held");
                }
                else {
                    try {
                        mCamera = Camera.open (mCameraId);
                        ClientLog.i (LOG_TAG, "startPreview: camera opened mCamera=" + mCamera);
                    }
                    catch (final RuntimeException e) {
                        ClientLog.e (LOG_TAG, "startPreview exception opening camera: " + e.getMessage ());
                        // Clears the running flag so that isPreview and later restarts do not
                        // assume a camera exists.
                        mPreviewRunning = false;
                        return;
                    }
                }
                ClientLog.i (LOG_TAG, "startPreview: camera " + mCameraId + " opened");

                // we use no surface here we use mPreviewSurfaceTexture (which wraps a view's SurfaceTexture)
                ClientLog.i (LOG_TAG, "startPreview: use texture" + mPreviewSurfaceTexture);
                try {
                    mCamera.setPreviewTexture (mPreviewSurfaceTexture);
                }
                catch (final IOException e) {
                    ClientLog.e (LOG_TAG, "startPreview exception setting display: " + e.getMessage ());
                    // The camera is released and the field cleared, so the next startPreview opens
                    // it fresh.
                    mCamera.release ();
                    mCamera = null;
                    mPreviewRunning = false;
                    ClientLog.i (LOG_TAG, "startPreview: camera released");
                    return;
                }

                // Installed before startPreview so the first captured frames already reach the
                // PjCamera callback.
                mCamera.setPreviewCallback (mPjCamera);

                mCamera.setDisplayOrientation (getDisplayOrientation ()); // set this before startPreview

                // Feeds the current values back through setParams so the video quality setting is
                // reapplied before the camera is configured.
                setParams (mPreviewWidth, mPreviewHeight, mPreviewFps * 1000, mPreviewFormat);

                final android.hardware.Camera.Parameters param = mCamera.getParameters ();
                logCameraParams (param);
                param.setPreviewSize (mPreviewWidth, mPreviewHeight);
                // Picks the first supported range that contains the target rate; see
                // getPreviewFpsRange for the fallback.
                int []range = getPreviewFpsRange (mPreviewFps * 1000, param);
                param.setPreviewFpsRange (range[0], range[1]);
                param.setPreviewFormat (mPreviewFormat);
                try {
                    // If the camera rejects the combination, the exception is logged and the
                    // preview starts with the camera's previous parameters.
                    mCamera.setParameters (param);
                }
                catch (final Exception e) {
                    ClientLog.e (LOG_TAG, "startPreview exception: " + e.getMessage ());
                }
                logCameraParams (param);

                ClientLog.i (LOG_TAG, "started preview for camera " + mCameraId + " " + mPreviewWidth + "x" + mPreviewHeight + "@" + mPreviewFps);
                mCamera.startPreview ();
                mPreviewRunning = true;

                ClientLog.i (LOG_TAG, "startPreview done");
            }
        });
    }

    /**
     * get a supported framerate range containing fps1000 (framerate * 1000)
     * @param fps1000
     * @param param
     * @return {min, max} range, {fps1000, fps1000} if none matches
     */
    private int [] getPreviewFpsRange (final int fps1000, final Camera.Parameters param) {
        // Fallback used when no supported range contains the rate: for 15000 it returns {15000,
        // 15000}.
        int []range = {fps1000,fps1000};
        final List<int []> fl = param.getSupportedPreviewFpsRange ();
        for (final int []r : fl) {
            if (r.length >= 2) {
                // Example: with supported ranges {7500,30000} and {15000,15000} and a target of
                // 15000, the first one matches and is returned as the list's own array.
                if (r[0] <= fps1000 && r[1] >= fps1000) {
                    return r;
                }
            }
        }
        return range;
    }

    /**
     * get camera info in sync call. this will actually open the camera,
     * so call only in case that no preview is running!
     * @param camIdx idx
     * @return camera info result
     */
    public PjCameraInfo getCameraInfoSync (final int camIdx) {
        ClientLog.i (LOG_TAG, "getCameraInfoSync idx=" + camIdx);

        // Cleared first so that an invalid index, a failed open or an interrupt leaves the method
        // returning null.
        mPjCameraInfo = null;
        // A one-element array lets the anonymous Runnable set the flag that the waiting thread
        // reads.
        final boolean []done = {false};
        Runnable run = new Runnable () {
            // we're being called back:
            private void syncReturn () {
                // Locks the Runnable itself, which is the same object the caller waits on, so
                // notify reaches that waiter.
                synchronized (this) {
                    done[0] = true;
                    notify (); // wakes wait
                }
            }

            @Override
            public void run () {
                /* is camera index valid? */
                if (camIdx < 0 || camIdx >= Camera.getNumberOfCameras ()) {
                    // An out-of-range index still signals completion; otherwise the caller would
                    // wait forever.
                    syncReturn ();
                    return;
                }

                final Camera camera;
                try {
                    camera = Camera.open (camIdx);
                }
                catch (final Exception e) {
                    ClientLog.e ("IOException", e.getMessage ());
                    syncReturn ();
                    return;
                }

                mPjCameraInfo = new PjCameraInfo ();
                Camera.CameraInfo info = new Camera.CameraInfo ();
                Camera.getCameraInfo (camIdx, info);
                mPjCameraInfo.facing = info.facing;
                mPjCameraInfo.orient = info.orientation;

                // log/get camera capabilities:
                android.hardware.Camera.Parameters param = null;
                try {
                    param = camera.getParameters ();
                    logCameraParams (param);
                }
                catch (final Exception e) {
                    ClientLog.e (LOG_TAG, "camera getParameters exception: " + e.getMessage ());
                }

                try {
                    // The camera is released before the parameter lists are converted, since they
                    // are read from the already fetched Parameters copy.
                    camera.release ();
                }
                catch (final Exception e) {
                    ClientLog.e (LOG_TAG, "camera release exception: " + e.getMessage ());
                }

                if (null != param) {
                    // Each list is flattened into an int array for the native side; see the helper
                    // methods for the layouts.
                    mPjCameraInfo.supportedFormat = IntegerListToIntArray (param.getSupportedPreviewFormats ());
                    mPjCameraInfo.supportedFps1000 = IntArrayListToIntArray (param.getSupportedPreviewFpsRange ());
                    mPjCameraInfo.supportedSize = CameraSizeListToIntArray (param.getSupportedPreviewSizes ());
                }

                ClientLog.i (LOG_TAG, "orientation=" + mPjCameraInfo.orient);
                syncReturn ();
            }
        };

        /* run on the handler thread */
        mHandler.post (run);

        /* wait for run before returning */
        synchronized (run) {
            try {
                // The flag is checked before each wait, so a signal sent before the caller reaches
                // wait is not lost, and a spurious wakeup just waits again.
                while (!done[0]) {
                    // Blocks the caller until the handler thread finishes, so calling this on the
                    // handler thread itself would never return.
                    run.wait ();
                }
            }
            catch (final InterruptedException e) {
                // On interrupt the wait ends early and whatever mPjCameraInfo holds at that moment
                // is returned, which may be null.
                ClientLog.e (LOG_TAG, "getCameraInfoSync interrupted");
            }
        }

        ClientLog.i (LOG_TAG, "getCameraInfoSync info=" + mPjCameraInfo);

        return mPjCameraInfo;
    }

    public void stopPreview () {
        // Clearing both flags right away cancels a deferred start and makes isPreview report false
        // before the camera is actually released.
        mPreviewShouldStart = false;
        mPreviewRunning = false;
        mHandler.post (new Runnable () {
            @Override
            public void run () {
                ClientLog.i (LOG_TAG, "stopPreview");
                if (null != mCamera) {
                    // The frame callback is removed before stopping and releasing, so no frame
                    // reaches the PjCamera after the camera is gone.
                    mCamera.setPreviewCallback (null);
                    mCamera.stopPreview ();
                    ClientLog.i (LOG_TAG, "stopPreview camera released");
                    mCamera.release ();
                    mCamera = null;
                }
                mPreviewRunning = false;
                ClientLog.i (LOG_TAG, "stopPreview done");
            }
        });
    }

    /** set front camera, restart cam/capture */
    public void useFrontCamera () {
        useCamera (Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** set back camera, restart cam/capture */
    public void useBackCamera () {
        useCamera (Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** isFrontCamera */
    public boolean isFrontCameraUsed () {
        return mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * getter
     * @return is sending
     */
    /*package*/ boolean isSendingVideo () {
        return mIsSending;
    }

    /**
     * getter
     * @return is preview running
     */
    /*package*/ boolean isPreview () {
        // True both while the preview runs and while it waits for a texture.
        return mPreviewShouldStart || mPreviewRunning;
    }

    /** cropped (or full) mode toggle */
    public void toggleCroppedMode () {
        // Takes effect only the next time refreshTextureViewSize is called for a remote view.
        mCroppedMode = ! mCroppedMode;
    }

    /** start sending video */
    public void startSendingVideo () {
        ClientLog.d (LOG_TAG, "startSendingVideo");

        // Only a warning; the method goes on and starts video again.
        if (mIsSending) {
            ClientLog.w (LOG_TAG, "startSendingVideo: already sending");
        }

        final String cid = getActiveCallCid ();
        if (null == cid) {
            ClientLog.e (LOG_TAG, "startSendingVideo without active call");
            return;
        }

        // NOTE: don't send video before the remote texture is set and the preview has started
        if (null == mRemoteSurfaceTexture || mPreviewShouldStart) {
            ClientLog.i (LOG_TAG, "startSendingVideo: no remote texture yet");
            mVideoShouldStart = true;
            return;
        }
        mVideoShouldStart = false;
        mIsSending = true;
        // The Handler is bound to the calling thread's looper, so that thread must have one; the
        // PAL start runs 100 ms later and is then followed by a rotation update and listener
        // notification.
        new Handler ().postDelayed (new Runnable () {
            @Override
            public void run () {
                // The CID was captured when this method was called, so the delayed start targets
                // that call even if the active call changes.
                MobileClientApp.sPalService.palStartVideo (cid, mPreviewWidth, mPreviewHeight, mPreviewFps);
                updateCameraAndPreviewOrientation ();

                onChange ();
            }
        }, 100);
    }

    public void stopSendingVideo () {
        ClientLog.d (LOG_TAG, "stopSendingVideo");
        if (!mIsSending) {
            ClientLog.w (LOG_TAG, "stopSendingVideo: not sending");
            return;
        }
        // The flag is cleared and listeners notified before the call check, so local state shows
        // stopped even when there is no call to tell.
        mIsSending = false;
        onChange ();

        final String cid = getActiveCallCid ();
        if (null == cid) {
            ClientLog.e (LOG_TAG, "stopSendingVideo without active call");
            return;
        }

        MobileClientApp.sPalService.palStopVideo (cid);
    }

    /**
     * getter
     * @return active call or null if none
     */
    private CallConnection getActiveCall () {
        final VoipEngine voip = VoipEngine.getInstance ();
        if (null != voip) {
            // Returns null when there is no engine or no active call.
            return voip.getActiveCall (); // might be null
        }
        return null;
    }

    /**
     * getter
     * @return CID of active call or null if none
     */
    private String getActiveCallCid () {
        String cid = null;
        final CallConnection call = getActiveCall ();
        if (null != call) {
            cid = call.CID;
        }
        return cid;
    }

    /**
     * use specific camera, cam shutdown/restart
     * @param cameraId
     */
    private void useCamera (int cameraId) {
        // Choosing the camera already in use does nothing, so neither PAL nor the preview is
        // restarted.
        if (mCameraId == cameraId) {
            return;
        }

        mCameraId = cameraId;
        setPalCamera ();
    }

    /** set PAL/pj device according to current mCameraId */
    void setPalCamera () {
        // The device is chosen by a fixed name for each facing; any id other than the back
        // constant counts as front.
        String dev = (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) ? "Back camera": "Front camera";

        ClientLog.i (LOG_TAG, "useCamera " + dev);
        if (null != MobileClientApp.sPalService) {
            ClientLog.d (LOG_TAG, "useCamera: setDeviceVideo");
            MobileClientApp.sPalService.palSetDeviceVideo (dev, mPreviewWidth, mPreviewHeight, mPreviewFps, new PalServiceListener ());
        }

        boolean restart = false;
        // Because stopPreview clears mPreviewRunning right away, the orientation step posted next
        // finds no camera and only updates the PAL rotation, and startPreview then opens the new
        // camera with its own orientation.
        if (mPreviewRunning) {
            ClientLog.i (LOG_TAG, "useCamera: stop preview");
            stopPreview ();
            restart = true;
        }

        // Queued between the stop and the start, so the handler runs release, rotation and reopen
        // in that order.
        updateCameraAndPreviewOrientation ();

        if (restart) {
            startPreview ();
        }
    }

    public void addChangeListener (final String key, final ChangeListener listener) {
        mListeners.put (key, listener);
    }

    public void removeChangeListener (final String key) {
        mListeners.remove (key);
    }

    private void onChange () {
        for (final ChangeListener listener : mListeners.values ()) {
            // Runs on whichever thread changed the sending state: the caller's thread for stop, or
            // the looper thread of the delayed start.
            listener.onChange ();
        }
    }

    /** set PJ camera capture context */
    public void setPjCamera (final PjCamera camera) {
        mPjCamera = camera;

        ClientLog.i (LOG_TAG, "setPjCamera: isSending=" + mIsSending);
        // While sending, the existing remote texture on window 0 and the camera device are pushed
        // again so the new capture context takes effect.
        if (mIsSending) {
            // these calls are settings for re-start of sending to take effect:
            setRemoteSurfaceTexture (mRemoteSurfaceTexture, 0);
            setPalCamera ();
        }
    }

    /**
     * set remote (rx) texture/surface
     * @param remoteTexture rx TextureView
     * @param remoteTexture2 second rx TextureView, may be null
     */
    public void setRemoteTexture (final TextureView remoteTexture, final TextureView remoteTexture2) {
        ClientLog.i (LOG_TAG, "setRemoteTexture");
        // remoteTexture must not be null; it always goes to native window 0, and remoteTexture2 to
        // window 1.
        remoteTexture.setSurfaceTextureListener (new TextureView.SurfaceTextureListener () {
            @Override
            public void onSurfaceTextureUpdated (SurfaceTexture surfaceTexture) {
            }

            @Override
            public void onSurfaceTextureAvailable (SurfaceTexture surfaceTexture, int width, int height) {
                ClientLog.i (LOG_TAG, "remoteTexture available width=" + width + " height=" + height);
                // The view is rescaled as soon as its texture exists, using the received video
                // size of the active call.
                setRemoteSurfaceTexture (surfaceTexture, 0);
                refreshTextureViewSize (remoteTexture);
            }

            @Override
            public boolean onSurfaceTextureDestroyed (SurfaceTexture surfaceTexture) {
                ClientLog.i (LOG_TAG, "remoteTexture destroyed");
                setRemoteSurfaceTexture (null, 0);
                // Returning true lets the TextureView release its SurfaceTexture once native code
                // has been told to drop it.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged (SurfaceTexture surfaceTexture, int width, int height) {
            }
        });
        // A texture that is already available will not trigger onSurfaceTextureAvailable, so it is
        // handled here directly.
        if (remoteTexture.isAvailable ()) {
            ClientLog.i (LOG_TAG, "remoteTexture2 already available" + " width=" + remoteTexture.getWidth () + " height=" + remoteTexture.getHeight ());

            setRemoteSurfaceTexture (remoteTexture.getSurfaceTexture (), 0);
            refreshTextureViewSize (remoteTexture);
        }

        // A null second view just leaves window 1 unset.
        if (remoteTexture2 == null)
            return;

        remoteTexture2.setSurfaceTextureListener (new TextureView.SurfaceTextureListener () {
            @Override
            public void onSurfaceTextureUpdated (SurfaceTexture surfaceTexture) {
            }

            @Override
            public void onSurfaceTextureAvailable (SurfaceTexture surfaceTexture, int width, int height) {
                ClientLog.i (LOG_TAG, "remoteTexture2 available width=" + width + " height=" + height);
                setRemoteSurfaceTexture (surfaceTexture, 1);
                refreshTextureViewSize (remoteTexture2);
            }

            @Override
            public boolean onSurfaceTextureDestroyed (SurfaceTexture surfaceTexture) {
                ClientLog.i (LOG_TAG, "remoteTexture destroyed");
                setRemoteSurfaceTexture (null, 1);
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged (SurfaceTexture surfaceTexture, int width, int height) {
            }
        });
        // Same direct handling as for the first view, for a texture that exists before the
        // listener is attached.
        if (remoteTexture2.isAvailable ()) {
            ClientLog.i (LOG_TAG, "remoteTexture2 already available" + " width=" + remoteTexture2.getWidth () + " height=" + remoteTexture2.getHeight ());

            setRemoteSurfaceTexture (remoteTexture2.getSurfaceTexture (), 1);
            refreshTextureViewSize (remoteTexture2);
        }
    }

    /**
     * set remote (rx) texture/surface
     * @param surfaceRemote surface texture from view
     * @param id window index for the native surface
     */
    private void setRemoteSurfaceTexture (final SurfaceTexture surfaceRemote, final int id) {
        ClientLog.i (LOG_TAG, "setRemoteSurfaceTexture: " + surfaceRemote);
        // Only one texture is kept here, whichever window was set last, and setting null for
        // either window clears it.
        mRemoteSurfaceTexture = surfaceRemote;
        Surface surface = null;
        if (null != surfaceRemote) {
            surface = new Surface (surfaceRemote);
        }

        // set pj RxSurface by JNI call:
        ClientLog.i (LOG_TAG, "calling nativeSurfaceInit surface=" + surface);
        // A null surface is passed on as well, which detaches that window on the native side.
        PjCamera.setSurfaceNative (id, surface);

        if (null != surface) {
            // The local Surface wrapper is released right after it is handed over, and no Java
            // reference to it is kept.
            surface.release ();
        }

        // tell pal to get the new RxSurface:
        if (null != MobileClientApp.sPalService) {
            String dev = (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) ? "Back camera": "Front camera";

            ClientLog.d (LOG_TAG, "setRemoteSurfaceTexture: setDeviceVideo");
            // Re-sending the current device with the current size and rate makes PAL pick up the
            // new receive surface.
            MobileClientApp.sPalService.palSetDeviceVideo (dev, mPreviewWidth, mPreviewHeight, mPreviewFps, new PalServiceListener ());
        }

        // start sending if it was requested before the texture was available
        if (mVideoShouldStart) {
            // May defer again if the preview is still waiting for its texture.
            startSendingVideo ();
        }
    }

    /**
     * scale the rx TextureView to the received video size
     * @param textureView
     */
    public void refreshTextureViewSize (final TextureView textureView) {
        final CallConnection call = getActiveCall ();
        if (null == call) {
            ClientLog.e (LOG_TAG, "refreshTextureViewSize no call");
            return;
        }

        // Uses the received video size stored on the call and the current cropped or fitted mode.
        setTextureViewScaling (textureView, call.mVideoRxSize [0], call.mVideoRxSize [1], mCroppedMode);
    }

    /**
     * при вращении нам нужно обновлять размеры и позицию превью камеры
     * если крутим телефон, то ширина и высота обе меняются
     * @param textureView
     */
    public void refreshPreviewTextureViewSize (final TextureView textureView) {
        int width;
        int height;
        // At ROTATION_0 width and height are swapped, so 640x480 capture is scaled as a 480x640
        // picture; any other rotation uses the capture size as it is.
        if (mDisplayRotation == Surface.ROTATION_0) {
            width = mPreviewHeight;
            height = mPreviewWidth;
        }
        else {
            width = mPreviewWidth;
            height = mPreviewHeight;
        }
        setTextureViewScaling (textureView, width, height, true);
    }

    /** set scaling of video in TextureView window - centered, either cropped to fill the view or fitted inside it */
    private void setTextureViewScaling (final TextureView textureView, final int videoWidth, final int videoHeight, final boolean cropped) {
        final int w = textureView.getWidth ();
        final int h = textureView.getHeight ();
        // A view that is not laid out yet or an unknown video size would give a zero divisor, so
        // scaling is skipped.
        if (0 == w || 0 == h || 0 == videoWidth || 0 == videoHeight) {
            ClientLog.e (LOG_TAG, "setTextureViewScaling width=" + w + " height=" + h);
            return;
        }

        if (null == getActiveCall ()) {
            ClientLog.e (LOG_TAG, "setTextureViewScaling no call");
            return;
        }

        ClientLog.i (LOG_TAG, "setTextureViewScaling video=" + videoWidth + "x" + videoHeight + " view=" + w + "x" + h + " rotation=" + mDisplayRotation);

        float scaleY = 1.0f;
        float scaleX = 1.0f;
        final float r_video_aspect = (float) videoWidth / (float) videoHeight;
        final float r_view_aspect = (float) w / (float) h;

        // Cropped mode stretches the longer side past the view, and fitted mode shrinks the
        // shorter side. Example: video 640x480 (aspect 1.333) in a 1080x1920 view (aspect 0.5625);
        // cropped gives scaleX = 1.333/0.5625 ≈ 2.37, and fitted gives scaleY = 0.5625/1.333 ≈
        // 0.42.
        if (cropped ? r_video_aspect < r_view_aspect : r_video_aspect > r_view_aspect) {
            scaleY = r_view_aspect * (1.0f / r_video_aspect);
        }
        else {
            scaleX = r_video_aspect * (1.0f / r_view_aspect);
        }

        final int pivotPointX = w / 2;
        final int pivotPointY = h / 2;

        final Matrix matrix = new Matrix ();
        // Scaling about the view centre keeps the video centred, and the overflow in cropped mode
        // is cut off equally on both sides.
        matrix.setScale (scaleX, scaleY, pivotPointX, pivotPointY);

        ClientLog.i (LOG_TAG, "updatePreviewTextureViewSize " + "view=" + w + "x" + h + " video=" + videoWidth + "x" + videoHeight + " -> scaleX=" + scaleX + " scaleY=" + scaleY);
        textureView.setTransform (matrix);
    }

    /* preview surface handling: */

    /** preview texture from previewTextureView */
    public void setPreviewTexture (final TextureView previewTextureView) {
        ClientLog.i (LOG_TAG, "setPreviewTexture");
        // Only the preview texture is taken; preview size scaling is done separately through
        // refreshPreviewTextureViewSize.
        previewTextureView.setSurfaceTextureListener (new TextureView.SurfaceTextureListener () {
            @Override
            public void onSurfaceTextureUpdated (SurfaceTexture surface) {
            }

            @Override
            public void onSurfaceTextureAvailable (SurfaceTexture surface, int w, int h) {
                ClientLog.d (LOG_TAG, "previewTexture available");
                setPreviewSurfaceTexture (surface);
            }

            @Override
            public boolean onSurfaceTextureDestroyed (SurfaceTexture surface) {
                ClientLog.d (LOG_TAG, "previewTexture destroyed");
                setPreviewSurfaceTexture (null);
                // Returning false keeps the SurfaceTexture alive after the view drops it, so the
                // TextureView does not release it while the camera may still use it.
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged (SurfaceTexture surface, int w, int h) {
            }
        });
    }

    private void setPreviewSurfaceTexture (final SurfaceTexture surfaceTexture) {
        // Posted so texture changes are ordered with camera open and release on the same thread.
        mHandler.post (new Runnable () {
            @Override
            public void run () {
                ClientLog.d (LOG_TAG, "setPreviewSurfaceTexture: " + surfaceTexture + " (was " + mPreviewSurfaceTexture + ")");

                // A repeated callback with the same texture is ignored, which avoids a needless
                // stop and restart.
                if (mPreviewSurfaceTexture == surfaceTexture) {
                    ClientLog.i (LOG_TAG, "setPreviewSurfaceTexture: done");
                    return;
                }

                final boolean isNewSurface = surfaceTexture != null;
                if (isNewSurface)
                    ClientLog.w (LOG_TAG, "preview SurfaceTexture has changed while preview was running!");

                // Stored before the start check, so startPreview below finds a texture and posts
                // the real open instead of deferring again.
                mPreviewSurfaceTexture = surfaceTexture;

                if (mCamera == null || !mPreviewRunning) {
                    // Replays a start requested before the texture existed, then the deferred
                    // video start, which itself checks the remote texture.
                    if (mPreviewShouldStart) {
                        startPreview ();

                        if (mVideoShouldStart) {
                            startSendingVideo ();
                        }
                    }
                    ClientLog.i (LOG_TAG, "setPreviewSurfaceTexture: done");
                    return;
                }

                if (isNewSurface) {
                    ClientLog.i (LOG_TAG, "setPreviewSurfaceTexture: stopPreview mCamera=" + mCamera);
                    // A new texture is switched with the preview stopped and then restarted; a
                    // null texture is only detached and the preview is not restarted.
                    mCamera.stopPreview ();
                }
                try {
                    ClientLog.i (LOG_TAG, "setPreviewSurfaceTexture: setPreviewTexture");
                    mCamera.setPreviewTexture (mPreviewSurfaceTexture);
                }
                catch (final IOException e) {
                    ClientLog.e (LOG_TAG, "setPreviewSurfaceTexture exception " + e.getMessage ());
                }
                if (isNewSurface) {
                    ClientLog.i (LOG_TAG, "setPreviewSurfaceTexture: startPreview");
                    mCamera.startPreview ();
                }

                ClientLog.i (LOG_TAG, "setPreviewSurfaceTexture: done");
            }
        });
    }

    /**
     * helper
     * @param list of int to C array
     * @return int []
     */
    private static int [] IntegerListToIntArray (final List<Integer> list) {
        // Unboxes each element; a null entry in the list would throw.
        final int []ia = new int [list.size ()];
        int idx = 0;
        for (final int i : list) {
            ia [idx++] = i;
        }
        return ia;
    }

    /**
     * helper
     * @param list of {begin, end} int arrays
     * @return int []
     */
    private static int [] IntArrayListToIntArray (final List<int []> list) {
        // Example: ranges {7500,30000} and {15000,15000} become [7500, 30000, 15000, 15000]; each
        // element must have at least two entries.
        final int []ia = new int [list.size () * 2]; // NOTE: ranges, begin/end
        int idx = 0;
        for (final int a [] : list) {
            ia[idx++] = a [0]; // range begin
            ia[idx++] = a [1]; // range end
        }
        return ia;
    }

    /**
     * helper
     * @param list of size
     * @return int []
     */
    private static int [] CameraSizeListToIntArray (final List<Camera.Size> list) {
        // Example: sizes 640x480 and 320x240 become [640, 480, 320, 240].
        final int []ia = new int [list.size () * 2]; // width/height pairs
        int idx = 0;
        for (final Camera.Size s : list) {
            ia [idx++] = s.width;
            ia [idx++] = s.height;
        }
        return ia;
    }

    /**
     * Filled by the runnable on the handler thread and read by getCameraInfoSync once the wait
     * ends.
     */
    private PjCameraInfo mPjCameraInfo;

    private class CameraHandlerThread extends HandlerThread {
        public CameraHandlerThread() {
            super(VideoControl.LOG_TAG);
        }
    }

    /**
     * Starts at ROTATION_90 until updateDisplayRotation reports the real rotation.
     */
    private int mDisplayRotation = Surface.ROTATION_90;

    private class LocalSurfaceHolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated (SurfaceHolder holder) {
            ClientLog.d (LOG_TAG, "surfaceCreated");
            try {
                if (mCamera != null) {
                    mCamera.setPreviewDisplay (holder);
                }
            }
            catch (final IOException e) {
                ClientLog.e (LOG_TAG, "Failed to set preview surface!" + e.getMessage());
            }
        }

        @Override
        public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) {
            ClientLog.d (LOG_TAG, "surfaceChanged");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            ClientLog.d (LOG_TAG, "surfaceDestroyed");
            try {
                if (mCamera != null) {
                    mCamera.stopPreview ();
                    mCamera.setPreviewDisplay (null);
                }
            }
            catch (final IOException e) {
                ClientLog.e (LOG_TAG, "Failed to clear preview surface!" + e.getMessage());
            }
            catch (RuntimeException re) {
                ClientLog.w (LOG_TAG, "Clear preview surface useless" + re.getMessage());
            }

            setRemoteSurfaceTexture (null, 0);
        }
    }
}
