/*
 * Forwards each call unchanged to the matching method on the activity, text field, service, app or
 * connection passed in, and returns whatever that method returns. The object keeps no state, so
 * calls need no set order, and @JvmStatic on the functions lets Java code call them as plain
 * static methods without going through INSTANCE.
 */
package kotlin.streams.jdk8

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import java.util.concurrent.Executor

import quatezo.android.app.MobileClientApp
import quatezo.android.connectivity.NetworkSchedulerService
import quatezo.android.navigation.MainPhoneActivity
import quatezo.android.ui.EditTextSelectable
import quatezo.android.voip.C5Connection

/**
 * Static wrappers that forward directly to platform API calls.
 */
object ExternalApiModelHelper {
    /**
     * Nothing is checked or stored here. The flag goes straight to the activity, so the effect of
     * any call, repeated ones included, is whatever the activity's own method does.
     */
    @JvmStatic
    fun setTurnScreenOn(activity: AppCompatActivity, turnScreenOn: Boolean) {
        activity.setTurnScreenOn(turnScreenOn)
    }

    @JvmStatic
    fun setShowWhenLocked(activity: AppCompatActivity, showWhenLocked: Boolean) {
        activity.setShowWhenLocked(showWhenLocked)
    }

    @JvmStatic
    fun setShowSoftInputOnFocus(selectableTextField: EditTextSelectable, showSoftInput: Boolean) {
        selectableTextField.setShowSoftInputOnFocus(showSoftInput)
    }

    /**
     * Both the receiver and the filter may be null and are passed on as they are. The Intent
     * returned by the service's call is handed back unchanged, including when it is null.
     */
    @JvmStatic
    fun registerReceiver(
        context: NetworkSchedulerService,
        intentReceiver: BroadcastReceiver?,
        filter: IntentFilter?
    ): Intent? {
        return context.registerReceiver(intentReceiver, filter)
    }

    @JvmStatic
    fun unregisterReceiver(
        context: NetworkSchedulerService,
        receiver: BroadcastReceiver?
    ) {
        context.unregisterReceiver(receiver)
    }

    @JvmStatic
    fun getDrawable(context: MainPhoneActivity, id: Int): Drawable? {
        return context.getDrawable(id)
    }

    @JvmStatic
    fun setAudioModeIsVoip(connection: C5Connection, isVoip: Boolean) {
        connection.setAudioModeIsVoip(isVoip)
    }

    /**
     * The result is typed Any?, so callers must cast it to the class they asked for.
     */
    @JvmStatic
    fun getSystemService(context: MobileClientApp, serviceClass: Class<*>): Any? {
        return context.getSystemService(serviceClass)
    }

    @JvmStatic
    fun shouldShowRequestPermissionRationale(activity: FragmentActivity, permission: String): Boolean {
        return activity.shouldShowRequestPermissionRationale(permission)
    }

    /**
     * Unlike the other functions, this one takes no instance. It calls the static stateToString on
     * C5Connection to turn a numeric state into text.
     */
    @JvmStatic
    fun describeConnectionState(state: Int): String {
        return C5Connection.stateToString(state)
    }

    @JvmStatic
    fun setConnectionCapabilities(connection: C5Connection, connectionCapabilities: Int) {
        // The Int is passed over without masking or validation. The properties setter below does
        // the same.
        connection.setConnectionCapabilities(connectionCapabilities)
    }

    @JvmStatic
    fun setConnectionProperties(connection: C5Connection, connectionProperties: Int) {
        connection.setConnectionProperties(connectionProperties)
    }

    /**
     * Kotlin reads the mainExecutor property through the app's getMainExecutor(). The non-null
     * return type means a null result would fail at this call.
     */
    @JvmStatic
    fun getMainExecutor(context: MobileClientApp): Executor {
        return context.mainExecutor
    }
}
