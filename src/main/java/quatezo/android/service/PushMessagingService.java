package quatezo.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.util.AndroidSystem;

/**
 * Listener for Firebase push messaging events
 * 
 *
 */
public class PushMessagingService  extends FirebaseMessagingService
{
    private static final String LOG_TAG = PushMessagingService.class.getSimpleName();
    
    /**
     * Shared by onNewToken and the token fetch listener. A null value makes updateTokenOnServer
     * delete the IM and VOIP tokens instead of uploading.
     */
    private static String token;
    private static String lastIncomingCallId;
    
    // message type for new incoming call
    private static final String MSG_TYPE_NEW_CALL = "NEW_CALL";

    
    
    /**
     * Firebase calls this callback when the messaging token has changed.
     * @param newToken: new token
     */
    @Override
    public void onNewToken(String newToken) 
    {
        ClientLog.d(LOG_TAG, "onNewToken: got new Firebase token");
        
        // Without a push server the new token is neither stored nor uploaded, so the previously
        // held token stays.
        if (!ServerInfo.hasPushServer()) 
        {
            // push server not configured -> ignore passed token
            return;
        }

        token = newToken;
        updateTokenOnServer();
    }

    
    
    /**
     * Called when message is received from firebase.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) 
    {
        ClientLog.d(LOG_TAG, "From: " + remoteMessage.getFrom());
        ClientLog.d(LOG_TAG, "Message: " + remoteMessage.toString());

        //There are two types of messages data messages and notification messages. 
        // Data messages are handled here in onMessageReceived whether the app is in the foreground or background. 
        Map<String,String> msgData = remoteMessage.getData();
        // Data handling runs only for a non-empty payload, and only NEW_CALL is acted on.
        if (msgData.size() > 0) 
        {
            ClientLog.d(LOG_TAG, "Message data payload: " + msgData);

            if (isNewCall(remoteMessage))
            {
                handleNewCall(remoteMessage.getData());                
            }
        }

        // Notification messages are only received here in onMessageReceived when the app is in the foreground. 
        // When the app is in the background an automatically generated notification is displayed. 
        RemoteMessage.Notification notif = remoteMessage.getNotification();
        if (notif != null) 
        {
            String loc_key = notif.getBodyLocalizationKey();

            ClientLog.d(LOG_TAG, "Message Notification Body: " + notif.getBody());
            ClientLog.d(LOG_TAG, "Message Body Loc Key: " + loc_key);

            if (loc_key != null)
            {
                // Missed call, fax and voicemail keys all lead to the same call list refresh.
                if (loc_key != null && 
                    (loc_key.equals("missedcall_notif_title_message") 
                        || loc_key.equals("fax_notif_title_message") 
                        || loc_key.equals("voicemail_notif_title_message"))) 
                {
                    handleMissedCall();
                }
            }
        }

        // Logs every data entry, including ones already handled above.
        if (remoteMessage.getData() != null)
        {
            Map<String,String> data = remoteMessage.getData();
            Set<String> keys = data.keySet();

            for(String key : keys)
            {
                ClientLog.d(LOG_TAG, "message data: "+key+"="+data.get(key));
            }
        }
    }

    
    
    private static class OnCompleteListenerTokenFetch implements OnCompleteListener<String> 
    { 
        public OnCompleteListenerTokenFetch() 
        {
        }

        @Override
        public void onComplete(Task<String> task) 
        {
            // On failure the held token is kept and nothing is uploaded.
            if (!task.isSuccessful()) 
            {
                ClientLog.w(LOG_TAG, "fetching FCM registration token failed " + task.getException());
                return;
            }

            // Get new Instance ID token
            token = task.getResult();
            ClientLog.i(LOG_TAG, "FCM token read");

            // upload token to server
            updateTokenOnServer();  
        }
    }
    
    /**
     * Reads token from firebase and uploads it to PAL server.
     */
    public static void getAndUploadToken()
    {
        ClientLog.i(LOG_TAG, "getAndUploadToken");

        OnCompleteListenerTokenFetch listener = new OnCompleteListenerTokenFetch();
        // The listener runs asynchronously once Firebase completes the token task.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(listener);
    }

    
    /** upload token to server */
    private static void updateTokenOnServer()
    {
        ClientLog.d(LOG_TAG, "updateTokenOnServer");
        // Without a PalService nothing happens, and the upload time is not recorded either.
        if (MobileClientApp.sPalService != null)
        {
            // first set time of updateTokenOnServer so at least one update attempt is
            // done on failure
            UserInfo.setLastPushTokenUpload(System.currentTimeMillis());
            // also make persistant, so if PAL Service is stopped immediately the 
            // time is persistant
            UserInfo.makePersistant();
            // Deletion uses the IM and VOIP tokens stored in UserInfo, not the null token field.
            if (token == null)
            {
                // delete IM and VoIP token
                ClientLog.i(LOG_TAG, "delete token from server");
                MobileClientApp.sPalService.palDeletePushToken(UserInfo.getPushTokenIM(), "IM");
                MobileClientApp.sPalService.palDeletePushToken(UserInfo.getPushToken(), "VOIP");
            }
            else
            {
                ClientLog.i(LOG_TAG, "update token on server");
                MobileClientApp.sPalService.palUpdatePushTokens(token);
            }
        }
    }
    

    /**
     * Returns callid if app is started for incoming call. Returns null if 
     * no incoming call or not started for incoming call.
     * Call ID is reset after reading so after return null until 
     * a new call comes in.
     * @return call ID of the last incoming call or null
     */
    public static String getAndResetLastIncomingCallId()
    {
        // Read-and-clear: a second call returns null until the next NEW_CALL message arrives.
        String callid = lastIncomingCallId;
        lastIncomingCallId = null;
        return callid;
    }
    
    
    /**
     * Handle new incoming call
     * @param msgData
     */
    private void handleNewCall(Map<String,String> msgData)
    {
        ClientLog.d(LOG_TAG, "new incoming call");
        
        // save call ID of incoming call
        lastIncomingCallId = null;
        // The ID is cleared first, so a failed read leaves null. A payload without "callid" also
        // yields null.
        try
        {
            lastIncomingCallId = msgData.get("callid");
        } 
        catch (Exception e) 
        {
            ClientLog.e(LOG_TAG, "exception when reading payload data "+e.getMessage());
        }

        // transfer user to activity that shows the call
        ClientLog.i(LOG_TAG, "startup for incoming call");
        // The app starts for the call even when no call ID could be read.
        MobileClientApp.getInstance().startFromPushNotifcation();
    }

    /**
     * handle new missed call
     */
    private void handleMissedCall()
    {
        ClientLog.d(LOG_TAG, "new missed call");
     
        // Without a main activity no refresh is done here.
        if (MobileClientApp.sMainActivity != null)
        {
            // immediately update call list (fast UI update)
            MobileClientApp.sMainActivity.queryCallLogs();
        }
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) 
    {
        Intent intent = new Intent(this, MobileClientApp.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT makes the pending intent usable once. The helper adds the immutable flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            AndroidSystem.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT));

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle("FCM Message")
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 0 means each new notification replaces the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }   
    
        

    /**
     * Checks if message from server is NEW_CALL (always needs to be handled).
     *
     * @param remoteMessage The push message data received from Firebase.
     * @return true if new call message.
     */
    private boolean isNewCall(RemoteMessage remoteMessage)
    {
        String msgType = remoteMessage.getData().get("msgType");
        // Matching ignores case. A missing msgType gives false.
        if (msgType != null && msgType.equalsIgnoreCase(MSG_TYPE_NEW_CALL))
        {
            return true;
        }

        return false;
    }
    
    
}
