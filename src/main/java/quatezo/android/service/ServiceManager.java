package quatezo.android.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

/**
 * ServiceManager
 *  allows starting and stopping of services and registering
 *  listeners to be informed if services are started or stopped.
 *
 */
public class ServiceManager 
{
    static private final String LOG_TAG = ServiceManager.class.getSimpleName();
    
    /**
     * Both callbacks have empty bodies, so a subclass overrides only the events it needs.
     */
    public static class ServiceManagerListener
    {
        public void onServiceStarted(String className)
        {}
        
        public void onServiceStopped(String className)
        {}
    }
        
    /**
     * Keyed by fully qualified class name. The presence of a key is what counts as "started".
     */
    private HashMap<String, ServiceConnection> mServices = 
            new HashMap<String, ServiceConnection>();
    private HashMap<String, ServiceManagerListener> mListeners = 
            new HashMap<String, ServiceManagerListener>();
    
    // references to the services created by the service manager
    private PalService palService;
    private ChatService chatService;
    
    /** 
     * Start a new service: nothing is done if service has already been started
     * @param cls - class of the service to start
     */
    public void startService(Class<?> cls)
    {
        // A second start of the same class is ignored and only logged.
        if (isServiceStarted(cls.getName()) == true)
        {
            ClientLog.e(LOG_TAG, "trying to start service when already running: "+
                    cls.getName());
            return;
        }
        
        // create a new ServiceConnection that will manage the start-up
        // of the service
        ServiceConnection  serviceConnection = buildServiceConnection();

        // add the service to the hashmap and mark it as started
        setServiceStarted(cls.getName(), serviceConnection);

        // The class is marked started before the type check, so an unknown class stays recorded
        // and a later stopService takes the unbind-and-stop path for it.
        ClientLog.i(LOG_TAG, "startService for class "+ cls.getName());
        if (cls.getName().equals(PalService.class.getName()) == true)
        {
            // service manager can hold reference to the service
            palService = new PalService();
            // Created with new rather than bound, so this path triggers no onServiceConnected and
            // no listener is told of the start.
            MobileClientApp.setPalService(palService);
        }
        else if (cls.getName().equals(ChatService.class.getName()) == true)
        {
            // service manager can hold reference to the service
            chatService = new ChatService();
            MobileClientApp.setChatService(chatService);
            for (ServiceManagerListener listener : mListeners.values())
            {
                listener.onServiceStarted(cls.getName());
            }
        }
        else 
        {
            ClientLog.e(LOG_TAG, "startService unknown class "+cls.getName());
        }
    }

    /**
     * 
     * @param cls - class of the service to stop
     */
    public void stopService(Class<?> cls)
    {
        String className = cls.getName();
        
        // Stopping a class that was never started only logs.
        if(isServiceStarted(className) == false)
        {
            ClientLog.e(LOG_TAG, "trying to stop service when not running: "+
                    className);
            return;
        }
        
        ClientLog.i(LOG_TAG, "stopService for class "+ cls.getName());
        
        // retrieve the service connection used when binding to
        // this service
        ServiceConnection  serviceConnection = getServiceConnection(className);
        
        // mark the service as stopped
        unsetServiceStarted(className);

        // PalService and ChatService are not bound: nothing to unbind or stop
        if ((cls.getName().equals(PalService.class.getName()) == false) &&
           (cls.getName().equals(ChatService.class.getName()) == false))
        {
            // unbind the service to finish the bind call
            MobileClientApp.getInstance().unbindService(serviceConnection);

            // now stop the service
            Intent intent = new Intent(MobileClientApp.getInstance(), cls);
            // Unbinds first, then stops, using the connection stored at start.
            MobileClientApp.getInstance().stopService(intent);
        }
        
        // the chat service was stopped and so set its reference to null
        if (className.equals(ChatService.class.getName()) == true)
        {
            // Only the chat service reference is cleared on this path.
            MobileClientApp.setChatService(null);
        }

        // notify all listeners that a service was stopped
        for (ServiceManagerListener listener : mListeners.values())
        {
            // Listeners are called after the entry is removed from the started map.
            listener.onServiceStopped(className);
        }    
    }
    
    public void addListener(String key, ServiceManagerListener listener)
    {
        ClientLog.d(LOG_TAG, "addListener for "+key);
        
        // A listener added under an existing key replaces the old one.
        mListeners.put(key, listener);
    }
    
    public void removeListener(String key)
    {
        ClientLog.d(LOG_TAG, "removeListener for "+key);

        if (mListeners.containsKey(key) == true)
        {
            mListeners.remove(key);
        }
    }
    
    private ServiceConnection buildServiceConnection()
    {
        return new ServiceConnection()
        {   
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) 
            {
                // get name of the connected service
                String connectedServiceName = className.getClassName();
                
                ClientLog.i(LOG_TAG, "onServiceConnected: "+connectedServiceName);

                // set service reference in MobileClientApp after connect
                if (connectedServiceName.equals(PalService.class.getName()) == true)
                {
                    // The service is matched by the class name in the ComponentName. The reference
                    // set is the one created in startService.
                    MobileClientApp.setPalService(palService);
                }
                else if (connectedServiceName.equals(ChatService.class.getName()) == true)
                {
                    MobileClientApp.setChatService(chatService);    
                }
                
                // notify the listeners that a service connection has been established
                for (ServiceManagerListener listener : mListeners.values())
                {
                    listener.onServiceStarted(connectedServiceName);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) 
            {
                // called if the service is not gracefully stopped
                // (e.g. if the process exits unexpectedly)
                String disconnectedServiceName = className.getClassName();
                
                ClientLog.i(LOG_TAG, "onServiceDisconnected: "+disconnectedServiceName);

                // this service is now considered as stopped, so clean up
                unsetServiceStarted(disconnectedServiceName);
                
                // set service reference to null
                if (disconnectedServiceName.equals(PalService.class.getName()) == true)
                {
                    // set reference to service in MobileClientApp to null so 
                    // it knows that service is not availabel anymode
                    MobileClientApp.setPalService(null);
                }
                else if (disconnectedServiceName.equals(ChatService.class.getName()) == true)
                {
                    MobileClientApp.setChatService(null);
                }
                
                ClientLog.d(LOG_TAG, "PalService stopped disconnected");                    
                // notify listeners that the service was stopped
                for (ServiceManagerListener listener : mListeners.values())
                {
                    listener.onServiceStopped(disconnectedServiceName);
                }
            }
        };
    }
    
    private ServiceConnection getServiceConnection(String serviceName)
    {
        return mServices.get(serviceName);
    }
        
    private boolean isServiceStarted(String serviceName)
    {
        return mServices.containsKey(serviceName);
    }
    
    private void setServiceStarted(String serviceName, ServiceConnection connection)
    {
        mServices.put(serviceName, connection);
    }
    
    private void unsetServiceStarted(String serviceName)
    {
        // Removing a name that is not present is skipped.
        if(isServiceStarted(serviceName) == true)
            mServices.remove(serviceName);
    }
}
