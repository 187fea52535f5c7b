/*
 * Hosts the Flutter engine and the app's own native side. configureFlutterEngine binds each entry
 * of CHANNELS to a PlatformCallHandler group and adds the torch and audio plugins. joinNetwork
 * joins a given SSID in one of two ways. From Android Q onward it uses a WifiNetworkSpecifier
 * request, tracked in WifiJoinState. Before Q it uses saved WifiManager configurations, recorded
 * on a WifiNetworkRestorer and polled by timeoutTask until joinDeadline. Each path keeps its
 * Flutter result in its own PendingRegistry until the join ends. cancelJoin, finishLegacyJoin and
 * onRequestPermissionsResult answer those waiters and reset the state.
 */
package com.alvivel.carryingfire

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.nativeaudio.ComponentFactory
import app.nativeaudio.ControlThreadFactory
import app.nativeaudio.LegacyWifiConfiguredNetwork
import app.nativeaudio.PendingWifiPermission
import app.nativeaudio.PendingWifiResult
import app.nativeaudio.PlatformCallHandler
import app.nativeaudio.StartOutcome
import app.nativeaudio.TorchExperimentPlugin
import app.nativeaudio.WifiApiLevel
import app.nativeaudio.WifiJoinNetworkCallback
import app.nativeaudio.WifiJoinStartResult
import app.nativeaudio.WifiJoinState
import app.nativeaudio.WifiNetworkRestorer
import app.player.AudioPlugin
import app.player.DispatchRunnable
import app.registry.PendingRegistry
import app.wifi.joinResult
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    /** The Wi-Fi permission request being asked, and the request code of the next one. */
    class PermissionRequests {
        var pending: PendingWifiPermission? = null
        /**
         * Request codes start at 4101, and the permission answer is matched against the pending
         * request's code.
         */
        var nextRequestCode = 4101
    }

    val permissionRequests = PermissionRequests()

    /**
     * This class only uses the pending slot of these two registries, never their wifiManager.
     */
    @JvmField val legacyPending = PendingRegistry(null)
    @JvmField val modernPending = PendingRegistry(null)
    /**
     * Created on first use. cancelJoin checks isInitialized so that cancelling never builds a
     * restorer.
     */
    @JvmField val legacyWifi: Lazy<WifiNetworkRestorer> =
        lazy { ComponentFactory(this, 2)() as WifiNetworkRestorer }
    private val joinState = lazy(ComponentFactory(this, 1))
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * First posted 250 ms after a legacy join starts. finishLegacyJoin and cancelJoin remove it.
     */
    @JvmField val timeoutTask = DispatchRunnable(12, this)
    /**
     * Set to an elapsedRealtime value while a legacy join runs, and null otherwise.
     */
    @JvmField var joinDeadline: Long? = null
    /**
     * One thread, so blocks given to runOnControlThread run one at a time in the order submitted.
     */
    private val control = Executors.newSingleThreadExecutor(ControlThreadFactory())

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The list index becomes the handler's group, so the order of CHANNELS decides which group
        // serves which channel.
        CHANNELS.forEachIndexed { group, name ->
            MethodChannel(flutterEngine.dartExecutor, name).setMethodCallHandler(PlatformCallHandler(this, group))
        }
        flutterEngine.plugins.add(TorchExperimentPlugin())
        flutterEngine.plugins.add(AudioPlugin())
    }

    fun modernState() = joinState.value as WifiJoinState

    /** Runs block on the control thread and answers result with its value on the main thread. */
    fun runOnControlThread(result: MethodChannel.Result, block: () -> Any?) {
        // The block runs off the main thread, but the reply is posted back to the main looper,
        // where Flutter results are answered.
        control.execute {
            val value = block()
            mainHandler.post { result.success(value) }
        }
    }

    /** Starts a join; result is answered when the join connects, fails or is cancelled. */
    fun joinNetwork(ssid: String, password: String, result: MethodChannel.Result) {
        // API 29 (Q) and later join through a network request. Older releases change the saved
        // configurations.
        val level = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiApiLevel.MODERN else WifiApiLevel.LEGACY
        val start = try {
            if (level == WifiApiLevel.MODERN) startModernJoin(ssid, password, result) else startLegacyJoin(ssid, password, result)
        } catch (e: SecurityException) {
            WifiJoinStartResult(StartOutcome.FAILED, e.message ?: "Wi-Fi permission missing")
        }
        // For STARTED nothing is answered here, because the result waits in a PendingRegistry
        // until the join connects, fails or is cancelled.
        when (start.outcome) {
            StartOutcome.STARTED -> {}
            StartOutcome.ALREADY_ACTIVE -> result.success(joinResult("connected", ssid, start.message))
            else -> result.success(joinResult("failed", ssid, start.message))
        }
    }

    private fun startModernJoin(ssid: String, password: String, result: MethodChannel.Result): WifiJoinStartResult {
        val state = modernState()
        // A join is busy while a callback is registered or a waiter is pending. It counts as
        // already joined only if it is for this SSID and already has a network.
        if (state.callback != null || modernPending.pending != null) {
            return if (state.ssid == ssid && state.network != null) {
                WifiJoinStartResult(StartOutcome.ALREADY_ACTIVE, "Already joined")
            } else WifiJoinStartResult(StartOutcome.FAILED, "Another Wi-Fi join is already active")
        }
        val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(password).build()
        // Removing the internet capability lets the request match a network with no internet
        // access, and the specifier limits it to this SSID and passphrase.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        val callback = WifiJoinNetworkCallback(this, ssid)
        // The state is reset before requestNetwork, so the new callback never sees a previous
        // join's network or outcome.
        state.callback = callback
        state.network = null
        state.outcome = null
        state.ssid = ssid
        modernPending.pending = PendingWifiResult(ssid, result)
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With a timeout, the system reports the request as unavailable if no match is found
        // within 30000 ms.
        connectivity.requestNetwork(request, callback, JOIN_TIMEOUT_MS.toInt())
        return WifiJoinStartResult(StartOutcome.STARTED, null)
    }

    @Suppress("DEPRECATION")
    private fun startLegacyJoin(ssid: String, password: String, result: MethodChannel.Result): WifiJoinStartResult {
        val restorer = legacyWifi.value
        // The restorer stays restoring after a join answers. A repeat for the same SSID with no
        // waiter is therefore reported as already joined.
        if (restorer.restoring || legacyPending.pending != null) {
            return if (restorer.ssid == ssid && legacyPending.pending == null) {
                WifiJoinStartResult(StartOutcome.ALREADY_ACTIVE, "Already joined")
            } else WifiJoinStartResult(StartOutcome.FAILED, "Another Wi-Fi join is already active")
        }
        val wifi = restorer.registry.wifiManager
        // Saved configurations store the SSID in double quotes, so the lookup compares against the
        // quoted form.
        val quoted = "\"" + ssid + "\""
        val saved = wifi.configuredNetworks.orEmpty()
        // Records the current connection, and each saved network with whether it was enabled,
        // before anything is changed.
        restorer.snapshot = restorer.registry.currentConnection()
        restorer.networks = saved.map {
            LegacyWifiConfiguredNetwork(it.networkId, it.SSID, it.status != WifiConfiguration.Status.DISABLED)
        }
        val existing = saved.firstOrNull { it.SSID == quoted }
        // An existing configuration for the SSID is reused. Otherwise one is added, and addNetwork
        // returns -1 when it is rejected.
        val networkId = existing?.networkId ?: wifi.addNetwork(WifiConfiguration().apply {
            SSID = quoted
            preSharedKey = "\"" + password + "\""
        })
        if (networkId < 0) {
            restorer.restore()
            return WifiJoinStartResult(StartOutcome.FAILED, "Wi-Fi configuration was rejected")
        }
        restorer.networkId = networkId
        restorer.ssid = ssid
        // True only when this join added the configuration itself.
        restorer.removeConfigured = existing == null
        // Set before enableNetwork, so a failed enable goes through restore with every field
        // already filled.
        restorer.restoring = true
        // Passing true attempts this network and disables the other saved networks.
        if (!wifi.enableNetwork(networkId, true)) {
            restorer.restore()
            return WifiJoinStartResult(StartOutcome.FAILED, "Wi-Fi network could not be enabled")
        }
        wifi.reconnect()
        legacyPending.pending = PendingWifiResult(ssid, result)
        // For example, a start at 5000 ms gives a deadline of 35000 ms, which timeoutTask checks
        // as it polls.
        joinDeadline = SystemClock.elapsedRealtime() + JOIN_TIMEOUT_MS
        mainHandler.postDelayed(timeoutTask, 250)
        return WifiJoinStartResult(StartOutcome.STARTED, null)
    }

    /** Answers the legacy join's waiter and stops its polling. */
    fun finishLegacyJoin(answer: Map<String, Any?>) {
        // Polling stops even when no waiter is left to answer.
        mainHandler.removeCallbacks(timeoutTask)
        joinDeadline = null
        val pending = legacyPending.pending ?: return
        legacyPending.pending = null
        pending.result.success(answer)
    }

    /** Undoes the active join, modern or legacy, and answers every waiter "cancelled". */
    fun cancelJoin() {
        mainHandler.removeCallbacks(timeoutTask)
        joinDeadline = null
        // A join still waiting for permission is answered "cancelled" too, and it is not retried.
        permissionRequests.pending?.let {
            permissionRequests.pending = null
            it.result.success(joinResult("cancelled", it.ssid, null))
        }
        for (registry in listOf(legacyPending, modernPending)) {
            registry.pending?.let {
                registry.pending = null
                it.result.success(joinResult("cancelled", it.ssid, null))
            }
        }
        if (legacyWifi.isInitialized() && legacyWifi.value.restoring) {
            legacyWifi.value.restore()
        }
        // The modern state is always reset, even when no modern join ran. The process is unbound
        // and any registered callback is dropped.
        val state = modernState()
        state.bindNetwork(null)
        state.callback?.let { state.unregisterCallback(it) }
        state.callback = null
        state.network = null
        state.outcome = null
        state.ssid = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val pending = permissionRequests.pending
        // Only the answer to the pending Wi-Fi request is handled here. Any other request code
        // goes to the superclass.
        if (pending == null || pending.requestCode != requestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        permissionRequests.pending = null
        // An empty result array, such as from an interrupted request, counts as denied. Once
        // granted, the join restarts with the stored SSID, password and result.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            joinNetwork(pending.ssid, pending.password, pending.result)
        } else {
            pending.result.success(joinResult("failed", pending.ssid, "Wi-Fi permission denied"))
        }
    }

    companion object {
        /** Method channels of PlatformCallHandler's groups 0, 1 and 2, in that order. */
        val CHANNELS = listOf(
            "carrying_the_fire/device_queries",
            "carrying_the_fire/temporary_wifi",
            "carrying_the_fire/native_audio",
        )
        /**
         * Serves both as the modern request timeout and as the legacy polling deadline.
         */
        const val JOIN_TIMEOUT_MS = 30_000L
    }
}
