/*
 * Collects counters for a torch task and groups them into windows. counters holds nine named
 * totals that start at 0 and are raised by increment. closeWindow stores the difference between
 * counters and countsBaseline as a window entry, together with start and end times, the end reason
 * and the last torch observation. recordTorch counts torch callbacks only while status is
 * "active". The static record ends the session held in AndroidTorchBackgroundService.session,
 * after which no more callbacks count.
 */
package app.nativeaudio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alvivel.carryingfire.AndroidTorchBackgroundService;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class TorchDiagnostics {
    /**
     * The key set is fixed at construction. increment on a key outside it throws, because
     * MapsKt.getValue raises NoSuchElementException for a missing key.
     */
    public final LinkedHashMap counters;
    /**
     * Holds at most 32 closed windows, oldest first.
     */
    public final ArrayList windows = new ArrayList();
    public Long lastHeartbeat;
    public Map countsBaseline;
    public Long startContinuousNs;
    public long largestHeartbeatGapNs;
    public Object lastTorchObservation = MapsKt.emptyMap();
    /** "active" while the task runs, then the reason it ended. */
    public String status = "active";

    public TorchDiagnostics() {
        Pair[] initialCounts = new Pair[9];
        Long zero = 0L;
        initialCounts[0] = new Pair("nativeHeartbeats", zero);
        initialCounts[1] = new Pair("commandsReceived", zero);
        initialCounts[2] = new Pair("commandsCompleted", zero);
        initialCounts[3] = new Pair("onReceived", zero);
        initialCounts[4] = new Pair("offReceived", zero);
        initialCounts[5] = new Pair("errors", zero);
        initialCounts[6] = new Pair("torchOnCallbacks", zero);
        initialCounts[7] = new Pair("torchOffCallbacks", zero);
        initialCounts[8] = new Pair("torchUnavailableCallbacks", zero);
        LinkedHashMap map = new LinkedHashMap<>(MapsKt.mapCapacity(9));
        MapsKt.putAll(map, initialCounts);
        this.counters = map;
    }

    public final void recordTorch(String cameraId, Boolean enabled) {
        // Callbacks count only while status is "active". In any other state they are dropped,
        // and lastTorchObservation is left unchanged.
        if (Objects.equals(this.status, "active")) {
            String counter;
            if (Objects.equals(enabled, Boolean.TRUE)) {
                counter = "torchOnCallbacks";
            } else if (Objects.equals(enabled, Boolean.FALSE)) {
                counter = "torchOffCallbacks";
            } else {
                if (enabled != null) {
                    throw new NoWhenBranchMatchedException();
                }
                counter = "torchUnavailableCallbacks";
            }
            increment(counter);
            // available is false only when enabled is null. continuousNs is the time taken from
            // ElapsedRealtimeNanosSupplier at the moment of the callback.
            this.lastTorchObservation = MapsKt.mapOf(new Pair[]{new Pair("cameraId", cameraId), new Pair("enabled", enabled), new Pair("available", Boolean.valueOf(enabled != null)), new Pair("continuousNs", ElapsedRealtimeNanosSupplier.INSTANCE.invoke())});
        }
    }

    /**
     * Replaces the stored Long with its value plus one.
     */
    public final void increment(String counter) {
        this.counters.put(counter, Long.valueOf(((Number) MapsKt.getValue(this.counters, counter)).longValue() + 1L));
    }

    public final void closeWindow(String reason) {
        Map baseline = this.countsBaseline;
        // Without a baseline no window is open, so nothing is recorded and the reason is dropped.
        if (baseline == null) {
            return;
        }
        Pair[] windowPairs = new Pair[5];
        windowPairs[0] = new Pair("startContinuousNs", this.startContinuousNs);
        windowPairs[1] = new Pair("endContinuousNs", ElapsedRealtimeNanosSupplier.INSTANCE.invoke());
        windowPairs[2] = new Pair("endReason", reason);
        LinkedHashMap linkedHashMap = this.counters;
        // Counter increments since the window was opened
        Map countDeltas = new LinkedHashMap<>(MapsKt.mapCapacity(linkedHashMap.size()));
        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
            // Each delta is the current value minus the baseline value. For example, 7 errors now
            // against 4 at the baseline gives 3. The baseline must hold every counter key, or
            // getValue throws.
            countDeltas.put(entry.getKey(), Long.valueOf(((Number) entry.getValue()).longValue() - ((Number) MapsKt.getValue(baseline, (String) entry.getKey())).longValue()));
        }
        windowPairs[3] = new Pair("counts", countDeltas);
        windowPairs[4] = new Pair("lastTorchObservation", this.lastTorchObservation);
        Map map = MapsKt.mapOf(windowPairs);
        this.windows.add(map);
        // Adding a 33rd window evicts the oldest one.
        if (this.windows.size() > 32) {
            this.windows.remove(0);
        }
        // Clearing the baseline closes the window, so another call does nothing until a new
        // baseline is set.
        this.countsBaseline = null;
        this.startContinuousNs = null;
    }

    /**
     * Ends the running session's task with reason, closing an open background window. Only the
     * first reason counts.
     */
    public static void record(String reason) {
        TorchDiagnostics session = AndroidTorchBackgroundService.session;
        // The status check makes a second call a no-op, because the first call replaces "active"
        // with its reason.
        if (session != null && Objects.equals(session.status, "active")) {
            session.closeWindow(reason);
            session.status = reason;
        }
    }
}
