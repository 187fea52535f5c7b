/*
 * Runs one deferred action chosen by kind against a target of the type that case casts to. The
 * actions include a playback broadcast check, a one-at-a-time task drain and lifecycle pause and
 * stop dispatch. Others are counter decrements with thresholds, a legacy Wi-Fi join poll, and the
 * native audio decoder loop. Any kind outside 0 to 12 runs the decoder loop, which fills the
 * native performance buffer until it is stopped or fails and then releases the codec.
 */
package app.player;

import T.M_2;
import T.h0_2;
import T.m_2;

import app.nativeaudio.DecoderCommand;
import app.nativeaudio.NativeAudioDecoder;
import app.nativeaudio.PendingWifiResult;
import app.nativeaudio.LegacyJoinState;
import app.nativeaudio.WifiNetworkRestorer;

import java.util.concurrent.TimeUnit;

import app.wifi.JoinResultKt;

import kotlin.Lazy;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class DispatchRunnable implements java.lang.Runnable {
    public final int kind;
    public final java.lang.Object target;

    public DispatchRunnable(int kind, java.lang.Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Posted by ObserverRenderer when playback moves after a stall. The owner's
            // shouldBroadcast() decides whether the event is sent.
            case 0: {
                AudioPlayer owner = ((ObserverRenderer) target).owner;
                if (owner.shouldBroadcast()) {
                    owner.broadcastPlaybackEvent();
                }
                return;
            }
            case 1: {
                I1.h_2 serial = (I1.h_2) target;
                java.util.concurrent.Executor executor = serial.a;
                java.util.concurrent.ConcurrentLinkedQueue tasks = serial.b;
                java.util.concurrent.atomic.AtomicBoolean running = serial.c;
                // compareAndSet lets only one drain run at a time. A drain that loses the race
                // just returns, and the winner's finally block reschedules any tasks still queued.
                if (running.compareAndSet(false, true)) {
                    try {
                        // Each pass runs at most one task, polled in queue order. More tasks are
                        // handled by fresh drains submitted to the executor.
                        java.lang.Runnable runnable = (java.lang.Runnable) tasks.poll();
                        if (runnable != null) {
                            runnable.run();
                        }
                    } finally {
                        running.set(false);
                        if (!tasks.isEmpty()) {
                            executor.execute(new DispatchRunnable(1, serial));
                        }
                    }
                }
                return;
            }
            case 2: {
                ((L1.b_2) target).b.f.prefetchDefaultFontManager();
                return;
            }
            case 3: {
                // message.b(true) runs in the finally even when the handler call throws. An m_2
                // error is logged, then rethrown wrapped in a RuntimeException.
                h0_2 message = (h0_2) target;
                try {
                    synchronized (message) {}
                    try {
                        message.a.n(message.d, message.e);
                    } finally {
                        message.b(true);
                    }
                } catch (m_2 error) {
                    P.a_2.m("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", error);
                    throw new java.lang.RuntimeException(error);
                }
                return;
            }
            case 4: {
                U.e_2 player = (U.e_2) target;
                player.L(player.G(), 1028, new U.c_2(18));
                player.q.d();
                return;
            }
            case 5: {
                V.K_2 renderer = (V.K_2) target;
                // Below 300000 nothing changes. At or above it, the sink's a1 flag is set and k0
                // is reset to 0.
                if (renderer.k0 >= 300000) {
                    V.N_2 audioSink = (V.N_2) renderer.s.m;
                    audioSink.a1 = true;
                    renderer.k0 = 0;
                }
                return;
            }
            case 6: {
                ((Q1.m_2) target).K();
                return;
            }
            case 7: {
                androidx.lifecycle.m_2 owner = (androidx.lifecycle.m_2) target;
                androidx.lifecycle.j_2 registry = owner.q;
                // ON_PAUSE is dispatched when owner.m is 0, which also sets n. ON_STOP follows
                // only when owner.l is 0 and n is set, so within one run pause always comes before
                // stop.
                if (owner.m == 0) {
                    owner.n = true;
                    registry.a(androidx.lifecycle.d_2.ON_PAUSE);
                }
                if (owner.l == 0 && owner.n) {
                    registry.a(androidx.lifecycle.d_2.ON_STOP);
                    owner.o = true;
                }
                return;
            }
            case 8: {
                c0.f_2 holder = (c0.f_2) target;
                java.lang.Object lock;
                lock = holder.a;
                synchronized (lock) {
                    if (!holder.m) {
                        // Under the lock, and only while holder.m is unset, l is decremented.
                        // Exactly 0 calls holder.a(). Below 0, an IllegalStateException is stored
                        // in n instead. For example, l = 1 becomes 0 and calls a(), and a later
                        // run gives −1 and records the error.
                        long remaining = holder.l -= 1;
                        if (remaining <= 0) {
                            if (remaining < 0) {
                                java.lang.IllegalStateException e1 = new java.lang.IllegalStateException();
                                // The nested lock is on the same object already held, so the
                                // reentrant monitor does not block.
                                synchronized (holder.a) {
                                    holder.n = e1;
                                }
                            } else {
                                holder.a();
                            }
                        }
                    }
                }
                return;
            }
            case 9: {
                ((io.flutter.plugin.platform.i_2) target).d(false);
                return;
            }
            case 10: {
                l0.e_2 counter = (l0.e_2) target;
                // Works like the countdown above but without a lock. Reaching 0 calls c.a(), and
                // going below 0 throws. For example, k = 0 on entry becomes −1 and throws
                // IllegalStateException("-1").
                int remaining = counter.k - 1;
                counter.k = remaining;
                if (remaining <= 0) {
                    if (remaining < 0) {
                        throw new java.lang.IllegalStateException(java.lang.String.valueOf(counter.k));
                    }
                    counter.c.a();
                }
                return;
            }
            case 11: {
                ((H0.h_2) target).getClass();
                return;
            }
            case 12: {
                // Poll the legacy Wi-Fi join until it connects, stops, or runs past its deadline.
                com.alvivel.carryingfire.MainActivity activity = (com.alvivel.carryingfire.MainActivity) target;
                Lazy<WifiNetworkRestorer> provider = activity.legacyWifi;
                PendingWifiResult pending = activity.legacyPending.pending;
                // With no pending result nothing is posted, so polling stops.
                if (pending != null) {
                    String ssid = pending.ssid;
                    WifiNetworkRestorer restorer = provider.getValue();
                    // Not restoring maps to INACTIVE. If the current connection's SSID equals the
                    // restorer's SSID, it maps to CONNECTED, and otherwise to WAITING. By ordinal,
                    // 0 takes the waiting path, 1 reports connected and 2 reports failed as no
                    // longer active, so this depends on the enum's declaration order.
                    int ordinal = (!restorer.restoring ? LegacyJoinState.INACTIVE : Intrinsics.areEqual(restorer.registry.currentConnection().ssid, restorer.ssid) ? LegacyJoinState.CONNECTED : LegacyJoinState.WAITING).ordinal();
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                throw new NoWhenBranchMatchedException();
                            }
                            activity.finishLegacyJoin(JoinResultKt.joinResult("failed", ssid, "Legacy Wi-Fi join is no longer active"));
                        } else {
                            activity.finishLegacyJoin(JoinResultKt.joinResult("connected", ssid, null));
                        }
                    } else {
                        java.lang.Long joinDeadline = activity.joinDeadline;
                        // A null joinDeadline also ends polling, and no join result is sent.
                        if (joinDeadline != null) {
                            long deadline = joinDeadline;
                            // Once the deadline is reached, restore() is called only if the
                            // restorer is still restoring. The join then finishes as failed.
                            if (android.os.SystemClock.elapsedRealtime() >= deadline) {
                                WifiNetworkRestorer restorer2 = provider.getValue();
                                if (restorer2.restoring) {
                                    restorer2.restore();
                                }
                                activity.finishLegacyJoin(JoinResultKt.joinResult("failed", ssid, "Legacy Wi-Fi join timed out"));
                            } else {
                                // Schedules activity.timeoutTask to check again after 250 ms.
                                activity.mainHandler.postDelayed(activity.timeoutTask, 250);
                            }
                        }
                    }
                }
                return;
            }
            default: {
                // Decoder loop: handle queued commands, otherwise keep the native buffer filled.
                NativeAudioDecoder decoder = (NativeAudioDecoder) target;
                try {
                    while (decoder.running) {
                        DecoderCommand command;
                        // Before prepare, the thread blocks in take() until a command arrives.
                        // After prepare, it waits at most 2 ms so it can keep pumping between
                        // commands.
                        if (!decoder.prepared) {
                            command = decoder.commandQueue.take();
                        } else {
                            command = decoder.commandQueue.poll(2, TimeUnit.MILLISECONDS);
                        }
                        if (command != null) {
                            decoder.handleCommand(command);
                        } else if (decoder.prepared && !decoder.outputEos) {
                            // Pumps only while the native buffered frame count is below
                            // bufferFrames. At or above that count it sleeps 2 ms instead of
                            // spinning.
                            if (com.alvivel.carryingfire.NativeAudioBridge.nativePerformanceBufferedFrames() < decoder.bufferFrames) {
                                decoder.pumpOnce();
                            } else {
                                Thread.sleep(2);
                            }
                        } else {
                            // When prepared and output has reached end of stream, the loop idles
                            // in 5 ms sleeps until a command arrives or running is cleared.
                            if (decoder.prepared) {
                                Thread.sleep(5);
                            }
                        }
                    }
                } catch (java.lang.Throwable failure) {
                    try {
                        java.lang.String message = failure.getMessage();
                        decoder.fatalError = message == null ? failure.getClass().getSimpleName() : message;
                        decoder.running = false;
                    } catch (java.lang.Throwable secondary) {
                        decoder.releaseCodec();
                        com.alvivel.carryingfire.NativeAudioBridge.stopPerformance();
                        throw secondary;
                    }
                }
                // Release runs both after a normal stop and after a recorded failure.
                decoder.releaseCodec();
                com.alvivel.carryingfire.NativeAudioBridge.stopPerformance();
                return;
            }
        }
    }

    /**
     * Builds the kind-3 message delivery. The first argument is never read.
     */
    public DispatchRunnable(M_2 unused, h0_2 target) {
        this.kind = 3;
        this.target = target;
    }
}
