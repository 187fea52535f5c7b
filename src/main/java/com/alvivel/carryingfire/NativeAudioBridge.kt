/*
 * Exposes a native audio library, loaded once when the companion initialises, to the app through
 * maps instead of exceptions. Each wrapper checks nativeLoaded before calling an external
 * function, and parseNativeJson turns the JSON strings those functions return into maps.
 * Diagnostics combine fixed fields, AudioManager and PackageManager readings and native engine
 * state, and probes merge native results on top. The companion's volatile engine field is shared:
 * armPerformance needs it set, and stopEngine clears it.
 */
package com.alvivel.carryingfire

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import app.nativeaudio.DeferredCommand
import app.nativeaudio.NativeAudioDecoder
import app.nativeaudio.NativeAudioPrepareTask
import org.json.JSONObject
import java.nio.ByteBuffer

class NativeAudioBridge {

    /**
     * Stops first, then destroys the native engine only when the library loaded, so destroy never
     * runs while an engine is still held. The stop result map is discarded, and a link error from
     * destroy is swallowed.
     */
    fun release() {
        stopEngine()
        if (!nativeLoaded) return
        try {
            nativeDestroyEngine()
        } catch (_: UnsatisfiedLinkError) {}
    }

    /**
     * Locks on this bridge object while reading and clearing the shared engine field.
     */
    @Synchronized
    fun stopEngine(): Map<String, Any?> {
        // The field is cleared before the shutdown, so the engine is dropped even if shutdown
        // throws.
        val current = engine
        engine = null
        // Any failure from shutdown is reported in the returned map rather than thrown.
        if (current != null) return runCatching { current.shutdown() }.getOrElse {
            mapOf("stopped" to false, "error" to (it.message ?: it.javaClass.simpleName))
        }
        // With no engine held, a loaded library means the native performance stream is stopped and
        // its parsed result returned. Without the library the call counts as already stopped.
        return if (nativeLoaded) stopPerformance() else mapOf("stopped" to true)
    }

    companion object {
        /**
         * Volatile, so a clear made by stopEngine is seen by armPerformance on another thread. It
         * lives in the companion, so every bridge instance shares one engine.
         */
        @JvmField
        @Volatile var engine: NativeAudioDecoder? = null

        @JvmField
        val instance = NativeAudioBridge()

        /**
         * Computed once at companion initialisation and false on a link or security failure. Every
         * wrapper below checks it before touching an external function.
         */
        @JvmField
        val nativeLoaded: Boolean = try {
            System.loadLibrary("ctf_native_audio")
            true
        } catch (_: UnsatisfiedLinkError) {
            false
        } catch (_: SecurityException) {
            false
        }

        @JvmStatic external fun nativeOpenStreamProbe(): String
        @JvmStatic private external fun nativeCreateEngine(): Boolean
        @JvmStatic private external fun nativeIsEngineCreated(): Boolean
        @JvmStatic external fun nativeRunCallbackTest(): String
        @JvmStatic external fun nativePerformanceEnqueuePcm16(
            chunk: ByteBuffer,
            offset: Int,
            frames: Int
        ): Int
        @JvmStatic external fun nativePerformanceEnqueuePcmFloat(
            chunk: ByteBuffer,
            offset: Int,
            frames: Int
        ): Int
        @JvmStatic external fun nativePerformanceBufferedFrames(): Int
        @JvmStatic external fun nativePerformanceFlush()
        @JvmStatic external fun nativePerformanceMarkEos()
        @JvmStatic private external fun nativePerformanceOpen(
            sampleRate: Int,
            channels: Int,
            appFramesPerBuffer: Int
        ): String
        @JvmStatic private external fun nativePerformanceStatus(): String
        @JvmStatic private external fun nativePerformanceArm(): String
        @JvmStatic private external fun nativePerformanceStop(): String
        @JvmStatic private external fun nativeDestroyEngine()

        fun openStreamProbe(): String = nativeOpenStreamProbe()
        fun prepare(activity: MainActivity, assetPath: String) = NativeAudioPrepareTask(activity, assetPath).invoke()
        fun seek(positionUs: Long) = DeferredCommand(1, positionUs).invoke()
        fun runCallbackTest(): String = nativeRunCallbackTest()

        /**
         * Calls nativeCreateEngine as a side effect. The returned flag becomes engineCreated, so
         * the report reflects this attempt rather than a separate query.
         */
        fun collectDiagnostics(context: Context): Map<String, Any?> {
            val created = if (nativeLoaded) {
                try { nativeCreateEngine() } catch (_: UnsatisfiedLinkError) { false }
            } else false
            return buildDiagnostics(context, created)
        }

        /**
         * A null engineCreated makes this query nativeIsEngineCreated, and a non-null value is
         * used as given. The backend, version, mode and stream fields are fixed constants, not
         * measured values. The two AudioManager properties are strings that may be null.
         */
        fun buildDiagnostics(context: Context, engineCreated: Boolean?): Map<String, Any?> {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val created = engineCreated ?: if (nativeLoaded) {
                try { nativeIsEngineCreated() } catch (_: UnsatisfiedLinkError) { false }
            } else false
            return mapOf(
                "checkpoint" to 3,
                "productionAudioBackend" to "just_audio",
                "nativeBackendActive" to false,
                "nativeLibraryLoaded" to nativeLoaded,
                "engineCreated" to created,
                "oboeVersion" to "1.10.0",
                "streamState" to "notOpened",
                "negotiatedAudioApi" to "unknownUntilStreamOpen",
                "requestedPerformanceMode" to "LowLatency",
                "requestedSharingMode" to "Shared",
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "androidSdkInt" to Build.VERSION.SDK_INT,
                "androidRelease" to Build.VERSION.RELEASE,
                "reportedOutputSampleRate" to
                    audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE),
                "reportedFramesPerBuffer" to
                    audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER),
                "featureAudioLowLatency" to context.packageManager
                    .hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY),
                "featureAudioPro" to context.packageManager
                    .hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO)
            )
        }

        /**
         * Builds base diagnostics, replaces the checkpoint and adds the purpose. The probe runs
         * only when the library loaded, and its keys overwrite matching base keys; for example, a
         * probe "streamState" replaces "notOpened".
         */
        fun runOpenProbe(
            context: Context,
            checkpoint: Any,
            probePurpose: String,
            probe: () -> String
        ): Map<String, Any?> {
            val report = buildDiagnostics(context, null).toMutableMap()
            report["checkpoint"] = checkpoint
            report["probePurpose"] = probePurpose
            if (!nativeLoaded) {
                report["streamOpened"] = false
                report["streamClosed"] = false
                report["openResult"] = "nativeLibraryUnavailable"
                return report
            }
            // Only UnsatisfiedLinkError becomes a result here, and any other throwable from the
            // probe reaches the caller.
            val native = try {
                parseNativeJson(probe())
            } catch (_: UnsatisfiedLinkError) {
                mapOf("streamOpened" to false, "streamClosed" to false,
                    "openResult" to "nativeMethodUnavailable")
            }
            report.putAll(native)
            return report
        }

        /**
         * Any parse failure yields the single entry error=invalidNativeJson. The linked map keeps
         * the order the JSONObject iterator yields. JSON null becomes Kotlin null, and nested
         * objects or arrays stay as org.json values.
         */
        fun parseNativeJson(json: String): Map<String, Any?> {
            val parsed = try {
                JSONObject(json)
            } catch (_: Exception) {
                return mapOf("error" to "invalidNativeJson")
            }
            val values = linkedMapOf<String, Any?>()
            val keys = parsed.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                values[key] = parsed.opt(key).takeUnless { it == JSONObject.NULL }
            }
            return values
        }

        @JvmStatic
        fun openPerformanceStream(
            sampleRate: Int,
            channels: Int,
            appFramesPerBuffer: Int
        ): Map<String, Any?> {
            // Exceptions thrown by the native open are not caught here and reach the caller.
            if (!nativeLoaded) return mapOf("streamOpened" to false, "openResult" to "nativeLibraryUnavailable")
            val raw = nativePerformanceOpen(sampleRate, channels, appFramesPerBuffer)
            return parseNativeJson(raw)
        }

        @JvmStatic
        fun performanceStatus(): Map<String, Any?> {
            // Any throwable, including a link error, becomes an error entry that holds its message
            // or class name.
            if (!nativeLoaded) return mapOf("error" to "nativeLibraryUnavailable")
            return try { parseNativeJson(nativePerformanceStatus()) }
            catch (error: Throwable) { mapOf("error" to (error.message ?: error.javaClass.simpleName)) }
        }

        @JvmStatic
        fun stopPerformance(): Map<String, Any?> {
            // Without the library, the stream counts as already stopped.
            if (!nativeLoaded) return mapOf("stopped" to true)
            return try { parseNativeJson(nativePerformanceStop()) }
            catch (error: Throwable) {
                mapOf("stopped" to false, "error" to (error.message ?: error.javaClass.simpleName))
            }
        }

        /**
         * The engine check comes before the library check, so a call with no engine reports
         * notPrepared even when the library is missing.
         */
        fun armPerformance(): Map<String, Any?> {
            val current = engine ?: return mapOf("armed" to false, "error" to "notPrepared")
            if (!nativeLoaded) return mapOf("armed" to false, "error" to "nativeLibraryUnavailable")
            return try {
                val native = parseNativeJson(nativePerformanceArm())
                // Only a Boolean true passes this check, so a native "armed":"true" string, or a
                // missing key, returns the native map unmerged.
                if (native["armed"] != true) return native
                // Native values override the engine snapshot, and the backend key is then forced
                // last. Throwables from snapshot are caught by the same handler.
                current.snapshot().toMutableMap().apply {
                    putAll(native)
                    put("productionAudioBackend", "native_oboe_experimental")
                }
            } catch (error: Throwable) {
                mapOf("armed" to false, "error" to (error.message ?: error.javaClass.simpleName))
            }
        }
    }
}
