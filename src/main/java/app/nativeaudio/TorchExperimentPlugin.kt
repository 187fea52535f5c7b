/*
 * Connects a Flutter method channel to AndroidTorchBackgroundService for a timed background torch
 * experiment. Dart calls prepare to get notification permission, start to launch the service,
 * progress and snapshot to poll the service's static state, and stop to drop a pending permission
 * reply. Activity attachment and lifecycle callbacks keep activityVisible current. That flag gates
 * prepare and start, and the same callbacks mark the session's first backgrounding and each return
 * to the foreground. A permission reply waits in pendingPermissionResult until the matching result
 * arrives, the activity detaches or stop is called.
 */
package app.nativeaudio

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.alvivel.carryingfire.AndroidTorchBackgroundService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class TorchExperimentPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, Application.ActivityLifecycleCallbacks,
    PluginRegistry.RequestPermissionsResultListener {
    lateinit var context: Context
    lateinit var channel: MethodChannel
    var activityBinding: ActivityPluginBinding? = null
    /**
     * At most one permission reply is outstanding; prepare refuses while this is non-null.
     */
    var pendingPermissionResult: Result? = null
    /**
     * True from activity attach or onActivityStarted until onActivityStopped or detach; start and
     * prepare both require it.
     */
    var activityVisible = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(
            binding.binaryMessenger,
            "carrying_the_fire/torch_background_experiment",
        )
        channel.setMethodCallHandler(this)
        // Registered for as long as the engine is attached, and cleared again in
        // onDetachedFromEngine.
        AndroidTorchBackgroundService.stopListener = DeferredCommand(0, this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        TorchDiagnostics.record("engineDetached")
        AndroidTorchBackgroundService.stopListener = null
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        onReattachedToActivityForConfigChanges(binding)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        activityVisible = true
        binding.addRequestPermissionsResultListener(this)
        binding.activity.application.registerActivityLifecycleCallbacks(this)
    }
    /**
     * A configuration change runs the full detach, so a pending permission request fails with
     * ACTIVITY_DESTROYED even though the activity is about to be reattached.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
    override fun onDetachedFromActivity() {
        pendingPermissionResult?.error(
            "ACTIVITY_DESTROYED",
            "Test activity was destroyed",
            null,
        )
        pendingPermissionResult = null
        TorchDiagnostics.record("activityDestroyed")
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding?.activity?.application
            ?.unregisterActivityLifecycleCallbacks(this)
        activityBinding = null
        activityVisible = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Results for other request codes return false, so other listeners on the same activity
        // can handle them.
        if (requestCode != permissionRequestCode) return false
        val reply = pendingPermissionResult ?: return false
        // Replies success whatever grantResults holds; the caller must check the permission itself
        // afterwards.
        pendingPermissionResult = null; reply.success(null); return true
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "prepare" -> {
                val activity = activityBinding?.activity
                if (activity == null || !activityVisible || pendingPermissionResult != null) {
                    result.error("NOT_READY", "Permission request requires an idle visible activity", null)
                    return
                }
                // Below API 33 (TIRAMISU), POST_NOTIFICATIONS is never requested, so prepare
                // succeeds at once.
                val needsNotification =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                val permissions = if (needsNotification) {
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                } else emptyArray()
                if (permissions.isEmpty()) result.success(null)
                else {
                    pendingPermissionResult = result
                    activity.requestPermissions(permissions, permissionRequestCode)
                }
            }
            "start" -> {
                if (!activityVisible || activityBinding == null) { result.error("NOT_FOREGROUND", "Start the test while the app is visible", null); return }
                try {
                    // Missing arguments become 0 and then fail the require checks below.
                    val duration = call.argument<Number>("durationMs")?.toLong() ?: 0L
                    val startRemaining = call.argument<Number>("remainingMs")?.toLong() ?: 0L
                    // A failed require or error() throws, and the outer catch turns that into
                    // BACKGROUND_START_FAILED.
                    require(duration in 1..180_000) { "Only the three-minute experiment is supported" }
                    require(startRemaining in 1..780_000) { "Start must be within ten minutes" }
                    // The service is given five extra seconds beyond the remaining time;
                    // remainingMs 60000 gives lifetimeMs 65000.
                    val lifetime = startRemaining + 5_000L
                    val request = NetworkAction(2, result)
                    // The busy check runs before any static field is changed, so a rejected start
                    // leaves the current experiment's state intact.
                    if (AndroidTorchBackgroundService.instance != null ||
                    AndroidTorchBackgroundService.pendingRequest != null) {
                        error("Experiment already active")
                    }
                    // Incremented before it is read, so each accepted start passes a new
                    // generation in the intent and the service can tell it from earlier launches.
                    AndroidTorchBackgroundService.generation++
                    AndroidTorchBackgroundService.pendingRequest = request
                    AndroidTorchBackgroundService.session = null
                    AndroidTorchBackgroundService.lastError = null
                    val generation = AndroidTorchBackgroundService.generation
                    // A launch exception is recorded, frees the pending slot and is reported as
                    // BACKGROUND_START_FAILED.
                    try {
                        val intent = Intent(context, AndroidTorchBackgroundService::class.java)
                            .putExtra("generation", generation)
                            .putExtra("lifetimeMs", lifetime)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent)
                        }
                        else context.startService(intent)
                    } catch (serviceLaunch: Exception) {
                        TorchDiagnostics.record(serviceLaunch.toString())
                        AndroidTorchBackgroundService.pendingRequest = null
                        request(serviceLaunch.toString())
                    }
                } catch (e: Exception) {
                    result.error("BACKGROUND_START_FAILED", e.toString(), null)
                }
            }
            "progress" -> {
                // Only reports whether a service instance exists; no progress data is returned.
                if (AndroidTorchBackgroundService.instance != null) result.success(null)
                else result.error("NOT_ACTIVE", "Background service is no longer active", null)
            }
            "snapshot" -> {
                val session = AndroidTorchBackgroundService.session
                val observation = if (session != null) {
                    mapOf(
                        "clock" to "androidElapsedRealtime nanoseconds",
                        "boundary" to "Activity stopped to started (or service end); callbacks include initial registration states",
                        "taskEndReason" to session.status,
                        "counts" to session.counters.toMap(),
                        "intervals" to session.windows.toList(),
                        "largestHeartbeatGapNs" to session.largestHeartbeatGapNs,
                        "lastTorchObservation" to session.lastTorchObservation,
                    )
                } else {
                    mapOf("taskEndReason" to "notStarted")
                }
                // The maps are merged with plus, which needs their keys to stay distinct so no
                // value silently replaces another.
                val serviceState = observation + mapOf(
                    "sdkInt" to Build.VERSION.SDK_INT,
                    "serviceActive" to (AndroidTorchBackgroundService.instance != null),
                    "wakeLockHeld" to (AndroidTorchBackgroundService.instance?.wakeLock?.isHeld == true),
                    "safetyOffError" to AndroidTorchBackgroundService.lastError,
                )
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                result.success(
                    serviceState + mapOf(
                        "notificationsEnabled" to notificationManager.areNotificationsEnabled(),
                    ),
                )
            }
            "stop" -> {
                // Only the permission reply is cancelled here; no AndroidTorchBackgroundService
                // field is changed by this branch.
                pendingPermissionResult?.error(
                    "CANCELLED",
                    "Test stopped during permission request",
                    null,
                )
                pendingPermissionResult = null
                TorchDiagnostics.record("stopped"); result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // Identity comparison against the bound activity keeps other activities of the application
        // from changing visibility or closing windows.
        if (activity === activityBinding?.activity) {
            activityVisible = true
            AndroidTorchBackgroundService.session?.closeWindow("activityStarted")
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity === activityBinding?.activity) {
            activityVisible = false
            // Only the first backgrounding of an active session is captured
            val session = AndroidTorchBackgroundService.session
            // Setting countsBaseline makes later stops skip this block, and a session that is not
            // "active" is never baselined.
            if (session != null && session.countsBaseline == null && session.status == "active") {
                session.countsBaseline = session.counters.toMap()
                session.startContinuousNs = ElapsedRealtimeNanosSupplier.INSTANCE.invoke() as Long
            }
        }
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise replies to prepare's own request.
         */
        private const val permissionRequestCode = 31031
    }
}
