package quatezo.android.vnc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.realvnc.vncsdk.DataStore;
import com.realvnc.vncsdk.Library;
import com.realvnc.vncsdk.Logger;

import quatezo.android.app.necxtcom.R;

/**
 * Class allowing code to be run in a thread other than the UI thread.
 *
 * <p>If putting long-running code in a separate thread from the UI,
 * the SDK requires performing operations from that thread, as it expects
 * an Android Looper.
 *
 * <p>This means that code that acquires handles and communicates with the SDK
 * must be run in the thread.  The {@code post()} method may be used to make calls
 * from a different thread (e.g. the UI thread).
 */
public class SdkThread
{
    public static interface Callback
    {
        public abstract void displayMessage(final int titleResId, String message);
    }

    private static final String TAG = "SdkThread";
    private Handler mHandler;
    private Thread mThread;
    private static final SdkThread instance = new SdkThread();
    private boolean initFailed = false;

    private SdkThread(){
    }

    /**
     * Run an action in a new thread, initialising the SDK.
     */
    public void init(final String configFile, final Callback callback)
    {
        // Holding this monitor makes concurrent callers wait until the first init() finishes. A
        // second call after success returns at once, but a call after a failed init starts a new
        // thread.
        synchronized (this){
            if (initComplete()){
                return;
            }
            try{
                initFailed = false;
                mThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        initSdk(configFile, callback);
                    }
                });
                mThread.start();

                // The condition is checked before each wait, so a notify sent before this thread
                // waits is not lost. The loop also absorbs spurious wakeups.
                synchronized(mThread)
                {
                    while (!initComplete() && !initFailed){
                        mThread.wait();
                    }
                }
            }catch(Exception e)
            {
                Log.e(TAG, "Connection error", e);
            }
        }
    }

    private void initSdk(final String configFile, final Callback callback)
    {
        try
        {
            // It is necessary to call prepare in any new thread to set up a looper
            Looper.prepare();
            // The handler is bound to this thread's looper, so it must be created after prepare().
            // post() relies on it being non-null.
            mHandler = new Handler();

            // The logger may be used to help debug issues with the SDK.
            Logger.createAndroidLogger();

            // Initialise data store. The argument is a file path to where
            // session data will be stored.
            try {
                DataStore.createFileStore(configFile);
            }
            catch(Library.VncException ex) {
                // A data store failure is reported but is not fatal, and initialisation continues.
                callback.displayMessage(R.string.license_error_title, ex.getMessage());
            }

            // Initialise event loop and return control to caller.  With ANDROID
            // option, event thread is not spawned, i.e. all events must be delivered
            // on the main thread or other thread with Android looper.
            Library.init(Library.EventLoopType.ANDROID);

            // Wake init() here because Looper.loop() below does not return while the looper runs.
            synchronized(mThread)
            {
                mThread.notifyAll();
            }

            // Main looper must be run manually so that event callbacks can be delivered.
            Looper.loop();
        }
        catch (Library.VncException e)
        {
            // Set before notifying so the waiting loop in init() can exit. Clearing the handler
            // makes post() reject further work.
            initFailed = true;
            Log.e(TAG, "Initialisation error: ", e);
            callback.displayMessage(R.string.license_error_tablet, e.getMessage());
            mHandler = null;

            synchronized(mThread)
            {
                mThread.notifyAll();
            }
        }
    }

    /**
     * Call from any thread (including UI thread) to run code in the SDK thread.
     */
    public void post(Runnable runnable)
    {
        // Throws if init() has not succeeded yet or if it failed.
        if (!initComplete())
        {
            throw new RuntimeException("init() must be called first");
        }
        mHandler.post(runnable);
    }

/**
 * True only once the handler exists and no initialisation error was recorded.
 */
public boolean initComplete(){
    return  (!initFailed && mHandler != null);
}

    public static SdkThread getInstance()
    {
        return instance;
    }
}
