/*
 * Builds one of three objects when invoked, chosen by group. Group 0 runs the callback test probe
 * and returns its result. Group 1 returns a WifiJoinState wired to two activity-bound
 * NetworkActions. Any other group returns a WifiNetworkRestorer over a PendingRegistry that holds
 * the Wi-Fi manager.
 */
package app.nativeaudio

import android.content.Context
import android.net.wifi.WifiManager
import app.registry.PendingRegistry
import com.alvivel.carryingfire.MainActivity
import com.alvivel.carryingfire.NativeAudioBridge

internal class ComponentFactory(
    private val activity: MainActivity,
    private val group: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (group) {

        0 -> NativeAudioBridge.runOpenProbe(
            activity.applicationContext,
            4,
            "callbackDrivenClickAndTone",
            NativeAudioBridge::nativeRunCallbackTest,
        )
        1 -> {
            // Both actions use the activity as their target: action 0 binds the process to a
            // network, and action 1 unregisters a network callback.
            val bindNetwork = NetworkAction(0, activity)
            val unregisterCallback = NetworkAction(1, activity)
            WifiJoinState(bindNetwork, unregisterCallback)
        }
        else -> {
            val manager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val delegate = PendingRegistry(manager)
            WifiNetworkRestorer(delegate)
        }
    }
}
