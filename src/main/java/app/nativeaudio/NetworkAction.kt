/*
 * Wraps three small actions as one-argument functions, chosen by group. Group 0 binds the process
 * to a network, group 1 unregisters a network callback, and any other group completes a method
 * channel result from an optional error code. The target must match the group, the activity for 0
 * and 1 and a MethodChannel.Result otherwise, or the cast throws ClassCastException.
 */
package app.nativeaudio

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.alvivel.carryingfire.MainActivity
import io.flutter.plugin.common.MethodChannel

internal class NetworkAction(private val group: Int, private val target: Any) :
    (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (group) {

        0 -> {
            val act = target as MainActivity
            // A null network unbinds the process
            val network = p1 as Network?
            val manager = act.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The Boolean from bindProcessToNetwork becomes the value returned by invoke.
            manager.bindProcessToNetwork(network)
        }
        1 -> {
            val act = target as MainActivity
            val callback = p1 as ConnectivityManager.NetworkCallback
            // Unregistering a callback that is not registered throws IllegalArgumentException;
            // swallowing it means a second unregister does not fail.
            try {
                val manager = act.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.unregisterNetworkCallback(callback)
            } catch (_: IllegalArgumentException) {
            }
        }
        else -> {
            val pending = target as MethodChannel.Result
            // A null code completes the result as a success, and any string becomes the message of
            // the error.
            val code = p1 as String?
            if (code == null) {
                pending.success(null)
            } else {
                pending.error("BACKGROUND_START_FAILED", code, null)
            }
        }
    }
}
