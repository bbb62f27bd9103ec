/*
 * Forwards hub and overlay lifecycle events to Unity. Each public method passes a fixed method
 * name prefixed with "Internal" and an empty parameter to SendUnityMessage. SendUnityMessage logs
 * the call and hands it to UnityPlayer.UnitySendMessage, aimed at the GameObject named
 * "TopazObject".
 */
package agate.topaz.hub.topazhubsdk

import android.util.Log
import com.unity3d.player.UnityPlayer

class UnitySendMessageListener {
    val TAG = "TOPAZ-CORE"

    public fun OnInitializedHub() {
        SendUnityMessage("InternalOnInitializedHub", "")
    }

    public fun OnOverlayIsOpened() {
        SendUnityMessage("InternalOnOverlayIsOpened", "")
    }

    public fun OnOverlayIsClosed() {
        SendUnityMessage("InternalOnOverlayIsClosed", "")
    }

    public fun OnOverlayIsMinimized() {
        SendUnityMessage("InternalOnOverlayIsMinimized", "")
    }

    public fun OnOverlayIsMaximized() {
        SendUnityMessage("InternalOnOverlayIsMaximized", "")
    }

    public fun OnAgateTokenAndUserIdIsInjected() {
        SendUnityMessage("InternalOnAgateTokenAndUserIdIsInjected", "")
    }

    public fun OnAgateTokenAndUserIdIsDeleted() {
        SendUnityMessage("InternalOnAgateTokenAndUserIdIsDeleted", "")
    }

    fun SendUnityMessage(methodName: String, parameter: String) {
        Log.i(TAG, "SendUnityMessage(`" + methodName + "`, `" + parameter + "`)")
        // Unity matches the GameObject name and the method name as plain strings, so renaming
        // either side stops delivery without any compile error.
        UnityPlayer.UnitySendMessage("TopazObject", methodName, parameter)
    }
}
