/*
 * Answers Flutter method channel calls, with the group choosing one of three method sets. Group 0
 * reports device facts such as battery, clock samples, network path and volume. Group 1 drives
 * temporary Wi-Fi joins through state kept on the activity: the single pending permission request,
 * legacy and modern pending joins, and the modern network state. Any other group controls the
 * native audio engine. Each call either answers its result here or passes it on to a pending
 * permission entry, joinNetwork, or runOnControlThread; unknown method names get notImplemented.
 */
package app.nativeaudio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import app.wifi.joinResult
import com.alvivel.carryingfire.MainActivity
import com.alvivel.carryingfire.NativeAudioBridge
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Any group other than 0 or 1 serves the audio method set.
 */
internal class PlatformCallHandler(
    private val activity: MainActivity,
    private val group: Int,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (group) {

        0 -> when (call.method) {
        "getBatteryLevel" -> {
            val batteryManager = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // The capacity property is the remaining charge as an integer percentage.
            result.success(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
        }
        "getClockDiagnosticSample", "getContinuousClockReading" -> {
            // Both names share this branch, but the diagnostic sample returns early, so the code
            // after this block serves only getContinuousClockReading.
            if (call.method == "getClockDiagnosticSample") {
                try {
                    // A default of -1 marks a missing setting, and throwing turns it into the same
                    // error reply as any other failure inside this try.
                    val bootCount = Settings.Global.getInt(activity.contentResolver, Settings.Global.BOOT_COUNT, -1)
                    if (bootCount < 0) {
                        throw IllegalStateException()
                    }
                    // Reading elapsed time before and after the wall clock brackets the UTC
                    // sample, so the caller knows the wall reading was taken between the two
                    // nanosecond values.
                    val before = SystemClock.elapsedRealtimeNanos()
                    val utc = System.currentTimeMillis()
                    val after = SystemClock.elapsedRealtimeNanos()
                    // The wall clock is reported in microseconds, so it must not overflow when scaled
                    if (before < 0 || after < before || utc > Long.MAX_VALUE / 1_000 || utc < Long.MIN_VALUE / 1_000) {
                        throw IllegalStateException()
                    }
                    // The wall clock only resolves whole milliseconds, hence a 1_000 µs
                    // quantization; for example, utc 5_123 ms is sent as 5_123_000 µs.
                    result.success(
                        mapOf(
                            "clockDomain" to "androidElapsedRealtime",
                            "continuousBeforeNs" to before,
                            "continuousAfterNs" to after,
                            "systemUtcUs" to utc * 1_000,
                            "wallQuantizationUs" to 1_000,
                            "androidBootCount" to bootCount,
                        ),
                    )
                } catch (_: Exception) {
                    result.error("CLOCK_DIAGNOSTIC_UNAVAILABLE", "Native clock bracket unavailable", null)
                }
                return
            }
            // Elapsed time is read before the boot count lookup, and any exception from the lookup
            // becomes null, so both failure kinds share one error code.
            val nanos = SystemClock.elapsedRealtimeNanos()
            val bootCount = try {
                Settings.Global.getInt(activity.contentResolver, Settings.Global.BOOT_COUNT, -1)
            } catch (_: Exception) {
                null
            }
            if (bootCount == null || bootCount < 0) {
                result.error("CONTINUOUS_CLOCK_UNAVAILABLE", "Android boot count unavailable", null)
                return
            }
            result.success(
                mapOf(
                    "clockDomain" to "androidElapsedRealtime",
                    "continuousNanoseconds" to nanos,
                    "androidBootCount" to bootCount,
                ),
            )
        }
        "getObservatoryMetadata" -> {
            try {
                val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // A network bound to the process wins over the system default, so during a
                // temporary join the report describes the bound network.
                val network = connectivity.boundNetworkForProcess ?: connectivity.activeNetwork
                val capabilities = network?.let(connectivity::getNetworkCapabilities)
                // Order matters: VPN is tested first, so a VPN running over Wi-Fi reports "vpn",
                // and Wi-Fi is tested before cellular.
                val transport = when {
                    capabilities == null -> "unknown"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "unknown"
                }
                result.success(
                    mapOf(
                        "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
                        "os" to Build.VERSION.RELEASE,
                        "transport" to transport,
                        "pathStatus" to if (capabilities == null) "unavailable" else "available",
                    ),
                )
            } catch (_: Exception) {
                // A failure still answers with success, using "unknown" fields, so this method
                // never sends the caller a channel error.
                result.success(
                    mapOf(
                        "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
                        "os" to Build.VERSION.RELEASE,
                        "transport" to "unknown",
                        "pathStatus" to "unknown",
                    ),
                )
            }
        }
        "getVolume" -> {
            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Multiplying before dividing keeps the percentage; with cur 7 and max 15 this gives
            // 700 / 15 = 46 after integer truncation, whereas 7 / 15 would be 0.
            result.success((cur * 100) / max)
        }
        else -> result.notImplemented()
    }
        1 -> when (call.method) {
        "requestTemporaryJoin" -> {
            // Safe casts turn a missing map or wrongly typed values into null, and null or blank
            // values get INVALID_ARGS.
            val args = call.arguments as? Map<*, *>
            val ssid = args?.get("ssid") as? String
            val password = args?.get("wifiPassword") as? String
            if (ssid.isNullOrBlank() || password.isNullOrBlank()) {
                result.error("INVALID_ARGS", "Missing SSID or password", null)
                return
            }
            // On Android 13 (API 33) and later the Wi-Fi join needs NEARBY_WIFI_DEVICES; earlier
            // versions check fine location.
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.NEARBY_WIFI_DEVICES
            } else {
                Manifest.permission.ACCESS_FINE_LOCATION
            }
            // Without the permission, the call returns without replying, and its result is kept in
            // the PendingWifiPermission entry to be answered later.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                val requests = activity.permissionRequests
                var entry: PendingWifiPermission? = null
                // Only one permission request may be outstanding at a time
                if (requests.pending == null) {
                    // For example, a current code of 4199 is given to this request and the next
                    // code becomes 4101.
                    val requestCode = requests.nextRequestCode
                    entry = PendingWifiPermission(requestCode, ssid, password, result)
                    // Request codes cycle through 4101..4199
                    requests.nextRequestCode = if (requestCode == 4199) 4101 else requestCode + 1
                    requests.pending = entry
                }
                // A second request while one is outstanding gets a success carrying a "failed"
                // join result, not a channel error, and the existing request keeps its slot.
                if (entry == null) {
                    result.success(joinResult("failed", ssid, "A Wi-Fi permission request is already active"))
                    return
                }
                activity.requestPermissions(arrayOf(permission), entry.requestCode)
                return
            }
            // With the permission granted, joinNetwork receives the result and is left to answer
            // it.
            activity.joinNetwork(ssid, password, result)
        }
        "cancelPendingJoin" -> {
            // Cancellation checks a waiting permission request first, then the legacy join, then
            // the modern join. Only the first match is cancelled.
            val ssid = (call.arguments as? Map<*, *>)?.get("ssid") as? String
            if (ssid.isNullOrBlank()) {
                result.error("INVALID_ARGS", "Missing SSID", null)
                return
            }
            val disposition = joinResult("cancelled", ssid, null)
            val requests = activity.permissionRequests
            var permission = requests.pending
            // Only a pending request for the same SSID is taken and cleared; one for another SSID
            // stays in place, and the search moves on to the joins.
            if (permission == null || permission.ssid != ssid) {
                permission = null
            } else {
                requests.pending = null
            }
            // Two replies go out: the held requestTemporaryJoin result gets the cancelled
            // disposition, and this call gets the status map.
            if (permission != null) {
                permission.result.success(disposition)
                result.success(mapOf("status" to "cancelled"))
                return
            }
            // For a matching legacy join, removing the timeout task and clearing the deadline stop
            // the timeout from firing for a join that is already answered; the restorer is then
            // told to restore only if it reports it is restoring.
            activity.legacyPending.takePending(ssid)?.let { pending ->
                activity.mainHandler.removeCallbacks(activity.timeoutTask)
                activity.joinDeadline = null
                pending.result.success(disposition)
                val restorer = activity.legacyWifi.value
                if (restorer.restoring) {
                    restorer.restore()
                }
                result.success(mapOf("status" to "cancelled"))
                return
            }
            activity.modernPending.takePending(ssid)?.let { pending ->
                pending.result.success(disposition)
                // For a matching modern join, bindNetwork is called with null, the stored callback
                // (if any) is unregistered, and callback, network and ssid are cleared, so a later
                // join starts from empty state.
                val state = activity.modernState()
                state.bindNetwork(null)
                val callback = state.callback
                if (callback != null) {
                    state.unregisterCallback(callback)
                }
                state.callback = null
                state.network = null
                state.ssid = null
                result.success(mapOf("status" to "cancelled"))
                return
            }
            // Nothing matching is still a success, reported as nothingPending.
            result.success(mapOf("status" to "nothingPending"))
        }
        "releaseTemporaryJoin" -> {
            // Release hands all cleanup to cancelJoin and always answers null.
            activity.cancelJoin()
            result.success(null)
        }
        "currentSsid" -> {
            val ssid = try {
                val manager = activity.applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
                // The SSID arrives wrapped in quotes, and trim removes them at both ends, so
                // "\"Cafe\"" becomes Cafe; a blank value or the "<unknown ssid>" placeholder
                // becomes null.
                manager.connectionInfo
                    ?.ssid
                    ?.trim { it == '"' }
                    ?.takeIf { it.isNotBlank() && !it.equals("<unknown ssid>", ignoreCase = true) }
            } catch (_: SecurityException) {
                // A SecurityException also yields null, so the caller cannot tell a missing
                // permission apart from no connection.
                null
            }
            result.success(ssid)
        }
        else -> result.notImplemented()
    }
        else -> when (call.method) {
        "create" -> {
            result.success(NativeAudioBridge.collectDiagnostics(activity))
        }
        "preparePerformance" -> {
            // A missing or blank assetPath fails at once; otherwise the prepare work and the
            // result are handed to runOnControlThread, which answers the result.
            val assetPath = (call.arguments as? Map<*, *>)?.get("assetPath") as? String
            if (assetPath.isNullOrBlank()) {
                result.error("INVALID_ARGS", "preparePerformance requires assetPath", null)
            } else {
                activity.runOnControlThread(result) { NativeAudioBridge.prepare(activity, assetPath) }
            }
        }
        "startPerformance" -> activity.runOnControlThread(result, NativeAudioBridge::armPerformance)
        "seekPerformance" -> {
            // Any Dart number is accepted, and toLong truncates a fraction, so 2500.9 becomes
            // 2500.
            val positionUs = ((call.arguments as? Map<*, *>)?.get("positionUs") as? Number)?.toLong()
            if (positionUs == null) {
                result.error("INVALID_ARGS", "seekPerformance requires positionUs", null)
            } else {
                activity.runOnControlThread(result) { NativeAudioBridge.seek(positionUs) }
            }
        }
        "stopPerformance" -> activity.runOnControlThread(result, NativeAudioBridge.instance::stopEngine)
        "probe" -> {
            // probe and openStreamProbe run inline and answer directly, unlike runCallbackTest,
            // which goes through runOnControlThread.
            result.success(NativeAudioBridge.buildDiagnostics(activity, null))
        }
        "runCallbackTest" -> {
            activity.runOnControlThread(result) {
                NativeAudioBridge.runOpenProbe(
                    activity.applicationContext,
                    4,
                    "callbackDrivenClickAndTone",
                    NativeAudioBridge::nativeRunCallbackTest,
                )
            }
        }
        "openStreamProbe" -> {
            // This probe gets the activity itself as its context, while the callback test gets the
            // application context.
            result.success(
                NativeAudioBridge.runOpenProbe(
                    activity,
                    60,
                    "openQueryCloseWithoutStartingAudio",
                    NativeAudioBridge::nativeOpenStreamProbe,
                ),
            )
        }
        "destroy" -> {
            // Releasing the engine before building the diagnostics makes the reply describe its
            // state after release.
            NativeAudioBridge.instance.release()
            result.success(NativeAudioBridge.buildDiagnostics(activity, null))
        }
        "performanceStatus" -> activity.runOnControlThread(result, NativeAudioBridge::performanceStatus)
        else -> result.notImplemented()
    }
        }
    }
}
