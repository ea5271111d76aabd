package quatezo.android.service;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.datamodel.Data;
import quatezo.android.im.ChatEngine;

/** IM service
 *
 */
public class ChatService 
{
    static private final String LOG_TAG = ChatService.class.getSimpleName();
    
    private ChatEngine mChatEngine;

    public ChatService()
    {
        // Runs on one background thread, so reading chat data from file happens before attaching.
        // Attach acts on this instance: the app-wide reference is set only after this constructor.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                // read chat data from file 
                Data.readChats();
                // attach to chat
                chatAttach();           
            }
            });       
        executor.shutdown();
    }
    
    /** attach to IM services: connect to IM server */
    public void chatAttach()
    {
        ClientLog.d(LOG_TAG, "chatAttach");
        // A non-null engine marks the attached state, so repeated attach calls are no-ops.
        if (mChatEngine != null)
        {
            // already attached -> ignore
            return;
        }
        mChatEngine = ChatEngine.getInstance();
     
        // The engine comes from getInstance(), so it may already be connected.
        if (!mChatEngine.isConnected())
        {
            mChatEngine.connect();
        }        
    }

    /** detach from IM services: disconnect from IM server */
    public void chatDetach()
    {
        ClientLog.d(LOG_TAG, "chatDetach");      
        // Detach without a prior attach only logs and leaves the state unchanged.
        if (mChatEngine == null)
        {
            ClientLog.e(LOG_TAG, "chatDetach without attach");
            return;
        }
        mChatEngine.disconnectAsync();
        // set mChatEngine to null immediately (used to check for attach state)
        // doesn't matter that chat engine continues asynchronous disconnect
        mChatEngine = null;
    }

    public ChatEngine getChatEngine()
    {
        if (mChatEngine == null)
        {
            // not attached yet, e.g. while chat data is still read asynchronously
            ClientLog.w(LOG_TAG, "getChatEngine: not set -> return null");
        }
        return mChatEngine;
    }

    /**
     * Reads chat list from file and attaches to chat.
     */
    private static class readChatDataAsyncTask extends AsyncTask<Integer, Void, Integer>
    {
        /**
         * Performs the same two steps, in the same order, as the constructor's background task.
         */
        public readChatDataAsyncTask()
        {
        }

        /**
         * Reading chat list from file and attaching to chat
         * @param params :not used
         */
        @Override
        protected Integer doInBackground(Integer... params)
        {
            Data.readChats();
            MobileClientApp.getChatService().chatAttach();
            return 0;
        }
    }            

}
