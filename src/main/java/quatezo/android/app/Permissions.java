/*
 * Checks and requests Android run-time permissions. The query methods test a single permission
 * against the application context through ContextCompat. The request methods build a permission
 * array and hand it to _requestPermissions. That method answers the listener at once when the
 * array is already granted or the device is below M; otherwise it appends the request to a static
 * queue. Only the head of the queue is posted to its activity, with request code 4711. The hosting
 * activity must forward each result to onRequestPermissionsResult, which removes the head, reports
 * to its listener and posts the next request.
 */
package quatezo.android.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.necxtcom.R;
import quatezo.android.util.Utilities;

public class Permissions {

    /**
     *  classes which need run-time permissions should implement this callback
     */
    public static class ResultListener {
        /**
         * Does nothing by default; callers override it to carry on with the work that needed the
         * permission.
         */
        public void onPermissionGranted(String[] permissions) {
        }

        /**
         * By default shows the no-permission toast and logs the permission names joined by spaces;
         * an override replaces both.
         */
        public void onPermissionDenied(String[] permissions) {
            Utilities.showToast(R.string.error_no_permission);
            String permList = "";
            for (int i = 0; i < permissions.length; ++i) {
                permList += permissions[i] + " ";
            }
            ClientLog.e(LOG_TAG, "onPermissionDenied: " + permList);
        }
    }

    private static final String LOG_TAG = "Permissions";

    /**
     * Permission query methods
     */

    static void logPermissions() {
        ClientLog.i(LOG_TAG, "contacts permission " + Permissions.canReadContacts());
        ClientLog.i(LOG_TAG, "call logs permission " + Permissions.canReadCallLogs());
        ClientLog.i(LOG_TAG, "phone permission " + Permissions.canUsePhone());
        ClientLog.i(LOG_TAG, "camera permission " + Permissions.canUseCamera());
        ClientLog.i(LOG_TAG, "storage permission " + Permissions.canAccessStorage());
    }

    public static boolean canUseCamera() {
        return Permissions.permissionGranted(Manifest.permission.CAMERA);
    }

    public static boolean canUsePhone() {
        return Permissions.permissionGranted(Manifest.permission.CALL_PHONE);
    }

    public static boolean canReadContacts() {
        return Permissions.permissionGranted(Manifest.permission.READ_CONTACTS);
    }

    public static boolean canReadCallLogs() {
        return Permissions.permissionGranted(Manifest.permission.READ_CALL_LOG);
    }

    public static boolean canAccessStorage() {
        // From TIRAMISU on, only READ_MEDIA_IMAGES is checked; below it, READ_EXTERNAL_STORAGE.
        // requestStorage asks for more permissions than this method checks.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                Manifest.permission.READ_MEDIA_IMAGES :
                Manifest.permission.READ_EXTERNAL_STORAGE;

        return Permissions.permissionGranted(permission);
    }
    /**
     * Requests a run-time permission. Convenience methods for the individual permission methods below
     */

    public static void requestCamera(FragmentActivity parent, ResultListener listener) {
        ClientLog.i(LOG_TAG, "requestCamera");
        String[] permissions = { Manifest.permission.CAMERA };
        // Checks first and grants without queueing. The other request methods skip this check
        // because _requestPermissions repeats it.
        if (Permissions.canUseCamera())
            listener.onPermissionGranted(permissions);
        else
            Permissions._requestPermissions(permissions, parent, listener);
    }

    public static void requestContacts(FragmentActivity parent, ResultListener listener) {
        ClientLog.i(LOG_TAG, "requestContact");
        final String[] permissions = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };
        Permissions._requestPermissions(permissions, parent, listener);
    }

    public static void requestPhone(FragmentActivity parent, ResultListener listener) {
        ClientLog.i(LOG_TAG, "requestPhone");
        final String[] permissions = { Manifest.permission.CALL_PHONE };
        Permissions._requestPermissions(permissions, parent, listener);
    }

    public static void requestPhoneState(FragmentActivity parent, ResultListener listener) {
        ClientLog.i(LOG_TAG, "requestPhoneState");
        final String[] permissions = { Manifest.permission.READ_PHONE_STATE };
        Permissions._requestPermissions(permissions, parent, listener);
    }

    public static void requestCallLogs(FragmentActivity parent, ResultListener listener) {
        ClientLog.i(LOG_TAG, "requestCallLogs");
        final String[] permissions = { Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG };
        Permissions._requestPermissions(permissions, parent, listener);
    }

    /**
     * Accepts any Activity rather than a FragmentActivity, since _requestPermissions needs only an
     * Activity.
     */
    public static void requestMicrophone(Activity parent, ResultListener listener) {
        ClientLog.i(LOG_TAG, "requestMicrophone");
        final String[] permissions = { Manifest.permission.RECORD_AUDIO };
        Permissions._requestPermissions(permissions, parent, listener);
    }

    public static void requestCalendar(FragmentActivity parent, ResultListener listener) {
        ClientLog.i(LOG_TAG, "requestCalendar");
        final String[] permissions = { Manifest.permission.READ_CALENDAR };
        Permissions._requestPermissions(permissions, parent, listener);
    }

    public static void requestNotifications(FragmentActivity parent, ResultListener listener) {
        ClientLog.i(LOG_TAG, "requestNotifications");
        final String[] permissions = { Manifest.permission.POST_NOTIFICATIONS };
        Permissions._requestPermissions(permissions, parent, listener);
    }

    public static void requestStorage(FragmentActivity parent, ResultListener listener) {
        ClientLog.i(LOG_TAG, "requestStorage");
        List<String> permList = new ArrayList();
        // From TIRAMISU on, three media permissions are requested: images, video and audio. Older
        // versions get read and write external storage instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permList.add(Manifest.permission.READ_MEDIA_IMAGES);
            permList.add(Manifest.permission.READ_MEDIA_VIDEO);
            permList.add(Manifest.permission.READ_MEDIA_AUDIO);
        }
        else {
            permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        final String[] permissions = permList.toArray(new String[0]);
        Permissions._requestPermissions(permissions, parent, listener);
    }

    /**
     * Base methods to request run-time permissions.
     */

    // post permission requests one by one.
    // only request the first item in the request list, but remove later when onRequestPermissionsResult is called
    private static class PermissionRequest {
        Activity activity;
        String[] permissions;
        Permissions.ResultListener listener;
        PermissionRequest(Activity activity, String[] permissions, Permissions.ResultListener listener) {
            this.activity = activity;
            this.permissions = permissions;
            this.listener = listener;
        }
    }
    /**
     * First-in, first-out queue of pending requests, shared by every caller. Index 0 is the
     * request posted to the system; later entries wait their turn.
     */
    private static ArrayList<PermissionRequest> permissionRequests = new ArrayList<>();

    public static void _requestPermissions(String[] permissions, Activity activity, ResultListener listener) {
        ClientLog.v(LOG_TAG, "_requestPermissions");

        // A null activity or an empty array is reported as denied at once, without queueing.
        if (activity == null || permissions.length == 0) {
            ClientLog.e(LOG_TAG, "requestPermissions: wrong args " + permissions.length);
            if (listener != null) {
                listener.onPermissionDenied(permissions);
            }
            return;
        }

        // run-time permissions are only necessary on 6.0 (M) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionsGranted(permissions))
            queueAndExecuteRequest(new PermissionRequest(activity, permissions, listener));
        else
            if (listener != null)
                listener.onPermissionGranted(permissions);
    }

    private static void queueAndExecuteRequest(PermissionRequest request) {
        permissionRequests.add(request);
        ClientLog.e(LOG_TAG, "request list size++=" + permissionRequests.size());

        // Posts only when the queue was empty before this add, so its size is now 1. For example,
        // with A then B requested together, A is posted and B waits until A's result removes A and
        // posts B.
        if (permissionRequests.size() == 1)
            request.activity.requestPermissions(request.permissions,4711);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The head is removed before any callback runs, and this result is taken to belong to it.
        PermissionRequest request = permissionRequests.remove(0);
        ClientLog.e(LOG_TAG, "request list size--=" + permissionRequests.size());

        boolean callbackCalled = false;
        // The listener is called once, with the whole array: denied at the first permission denied,
        // else granted after the last one. Empty arrays produce no callback at all.
        for (int i = 0; i < permissions.length; ++i) {
            ResultListener listener = request.listener;
            if (listener != null) {
                callbackCalled = true;
                // grantResults is read in step with permissions. For example, [READ_CONTACTS,
                // WRITE_CONTACTS] with [GRANTED, DENIED]: at i=0 nothing is called, and at i=1
                // onPermissionDenied is called once.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ClientLog.w(LOG_TAG, "onRequestPermissionResult: denied");
                    listener.onPermissionDenied(permissions);
                    break;
                } else if (i == permissions.length - 1)
                    listener.onPermissionGranted(permissions);
            }
        }
        // Reached when the listener is null or the result array is empty; in that case only a
        // warning is logged.
        if(!callbackCalled) {
            String permList = "";
            for (int i = 0; i < permissions.length; ++i) {
                permList += permissions[i] + " ";
            }
            ClientLog.w(LOG_TAG, "onRequestPermissionsResult, but no listener. permissions=" + permList);
        }

        // Posts the next waiting request, so only one request is in flight at a time.
        if(permissionRequests.size() > 0) {
            ClientLog.i(LOG_TAG, "permission request list size=" + permissionRequests.size());
            PermissionRequest nextRequest = permissionRequests.get(0);
            nextRequest.activity.requestPermissions(nextRequest.permissions,4711);
        }
    }

    // helper
    private static boolean permissionsGranted(String[] permissions) {
        // Every permission has to be granted; the first refused one returns false. An empty array
        // returns true.
        for (String permission : permissions)
            if (!permissionGranted(permission))
                return false;
        return true;
    }

    private static boolean permissionGranted(String permission) {
        // Uses the application instance, so the check works without an activity.
        return Permissions.permissionGranted(MobileClientApp.getInstance(), permission);
    }

    private static boolean permissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
