/*
 * Runs one torch experiment per accepted start intent. onStartCommand accepts only an intent whose
 * generation matches and only while no instance is running. It then goes foreground, takes a timed
 * wake lock, starts a new diagnostics session, finds the first camera with a flash unit, registers
 * for torch callbacks and posts the heartbeat. stopTorch ends the run exactly once, whether it
 * comes from a start failure or from elsewhere. The static fields carry state between the plugin,
 * this service and its callbacks.
 */
package com.alvivel.carryingfire;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import app.nativeaudio.CommandMetricsReporter;
import app.nativeaudio.NetworkAction;
import app.nativeaudio.ServiceSupplier;
import app.nativeaudio.TorchDiagnostics;
import app.nativeaudio.TorchModeCallback;
import app.player.ActionRunnable;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import torch.TorchState;

/**
 * The torch experiment's foreground service: it holds a wake lock until its deadline, records a
 * TorchDiagnostics session (heartbeats and the tracked camera's torch callbacks), and at the end
 * switches the torch off and tells Dart the session expired.
 */
public class AndroidTorchBackgroundService extends Service {
    /**
     * The running experiment. It is set only after setup has got past the wake lock and session,
     * and stopTorch clears it only if it still points at this service.
     */
    public static volatile AndroidTorchBackgroundService instance;
    public static volatile TorchDiagnostics session;
    /** The plugin's "start" reply, answered once the service has started or failed. */
    public static volatile NetworkAction pendingRequest;
    /**
     * The start intent's "generation" extra must equal this value. A missing extra reads as -1 and
     * is rejected.
     */
    public static volatile int generation;
    public static volatile String lastError;
    /**
     * Invoked last in stopTorch, after the foreground notification and wake lock are gone.
     */
    public static volatile Function0 stopListener;

    private static final String CHANNEL_ID = "torch_background_experiment";
    private static final int NOTIFICATION_ID = 31031;

    /**
     * Makes stopTorch act at most once per service object, even when a start failure and a later
     * stop both reach it.
     */
    public volatile boolean stopping;
    /**
     * The end of the run on the elapsedRealtime clock. For example, a start at 10000 ms with a
     * lifetimeMs of 60000 gives 70000.
     */
    public long deadline;
    public PowerManager.WakeLock wakeLock;
    public final Handler handler = new Handler(Looper.getMainLooper());
    private CameraManager cameraManager;
    private TorchModeCallback torchCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The reply is read before the checks, but it is cleared only on the accepting path, so a
        // rejected start leaves it for a later matching intent.
        NetworkAction request = pendingRequest;
        // A start from an earlier generation, or one while an experiment runs, does not take over.
        if (intent == null || intent.getIntExtra("generation", -1) != generation || instance != null) {
            // A stale start stops the service only when no experiment runs. stopSelf(startId) also
            // does nothing if a newer start has arrived since.
            if (instance == null) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        // Cleared before setup so that this reply is answered once, either with an error or with
        // null.
        pendingRequest = null;
        try {
            NotificationManager notifications = getSystemService(NotificationManager.class);
            notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Torch experiment", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("Torch experiment running")
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
            long lifetimeMs = intent.getLongExtra("lifetimeMs", 0L);
            PowerManager power = getSystemService(PowerManager.class);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "carryingfire:torchExperiment");
            // The timed acquire lets the lock lapse on its own after lifetimeMs, even if stopTorch
            // never runs.
            wakeLock.acquire(lifetimeMs);
            deadline = SystemClock.elapsedRealtime() + lifetimeMs;
            session = new TorchDiagnostics();
            instance = this;
            cameraManager = (CameraManager) new ServiceSupplier(this, 1).invoke();
            // Cleared first so that a device without a flash unit leaves it null. stopTorch then
            // skips the safety switch-off.
            TorchState.torchCameraId = null;
            for (String id : cameraManager.getCameraIdList()) {
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    TorchState.torchCameraId = id;
                    break;
                }
            }
            torchCallback = new TorchModeCallback(this);
            // Torch callbacks arrive on the main-looper handler. That is the same handler the
            // heartbeat uses and the one stopTorch empties.
            cameraManager.registerTorchCallback(torchCallback, handler);
            // The heartbeat is ActionRunnable's default kind.
            handler.post(new ActionRunnable(-1, this));
        } catch (Exception e) {
            // On failure the waiting plugin gets the exception text. The run is then torn down
            // without touching the torch, because setup may have stopped before a camera was
            // known.
            if (request != null) {
                request.invoke(e.toString());
            }
            stopTorch(e.toString(), false);
            return START_NOT_STICKY;
        }
        if (request != null) {
            request.invoke(null);
        }
        return START_NOT_STICKY;
    }

    /**
     * Ends the experiment once: the torch is switched off when safetyOff is set, the session's task
     * ends with reason, and Dart is told the session expired.
     */
    public void stopTorch(String reason, boolean safetyOff) {
        // A second call returns here, so the listener and the teardown run once.
        if (stopping) {
            return;
        }
        stopping = true;
        // A safety switch-off reports a "received" phase with enabled false, then a "completed"
        // phase. If setTorchMode throws, the error goes both into lastError and into the completed
        // report.
        if (safetyOff && cameraManager != null && TorchState.torchCameraId != null) {
            CommandMetricsReporter metrics = new CommandMetricsReporter();
            Map<String, Object> received = new HashMap<>();
            received.put("phase", "received");
            received.put("enabled", Boolean.FALSE);
            metrics.invoke(received);
            Map<String, Object> completed = new HashMap<>();
            completed.put("phase", "completed");
            try {
                cameraManager.setTorchMode(TorchState.torchCameraId, false);
            } catch (Exception e) {
                lastError = e.toString();
                completed.put("error", lastError);
            }
            metrics.invoke(completed);
        }
        TorchDiagnostics.record(reason);
        // Null clears every pending callback and message on this handler, including the heartbeat.
        handler.removeCallbacksAndMessages(null);
        if (cameraManager != null && torchCallback != null) {
            cameraManager.unregisterTorchCallback(torchCallback);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        // A newer service may already be the instance, so only this one's own entry is cleared.
        if (instance == this) {
            instance = null;
        }
        // The volatile field is copied once, so a listener cleared at the same moment cannot be
        // called as null.
        Function0 listener = stopListener;
        if (listener != null) {
            listener.invoke();
        }
    }
}
