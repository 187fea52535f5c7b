package app.nativeaudio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Counts torch and command events. Closed windows store counter deltas, and at most 32 windows are
 * kept.
 */
public final class TorchDiagnostics {
    public final LinkedHashMap counters;
    public final ArrayList windows = new ArrayList();
    public Long lastTorchNs;
    public Map countsBaseline;
    public Long startContinuousNs;
    public long pendingNs;
    public Object lastTorchObservation = a2.m_2.l;
    public String torchState = "active";

    public TorchDiagnostics() {
        Z1.b_2[] initialCounts = new Z1.b_2[9];
        Long zero = 0L;
        initialCounts[0] = new Z1.b_2("nativeHeartbeats", zero);
        initialCounts[1] = new Z1.b_2("commandsReceived", zero);
        initialCounts[2] = new Z1.b_2("commandsCompleted", zero);
        initialCounts[3] = new Z1.b_2("onReceived", zero);
        initialCounts[4] = new Z1.b_2("offReceived", zero);
        initialCounts[5] = new Z1.b_2("errors", zero);
        initialCounts[6] = new Z1.b_2("torchOnCallbacks", zero);
        initialCounts[7] = new Z1.b_2("torchOffCallbacks", zero);
        initialCounts[8] = new Z1.b_2("torchUnavailableCallbacks", zero);
        LinkedHashMap map = new LinkedHashMap<>(a2.o_2.Q(9));
        a2.o_2.U(map, initialCounts);
        this.counters = map;
    }

    public final void recordTorch(String cameraId, Boolean enabled) {
        // Callbacks count only while torchState is "active". In any other state they are dropped,
        // and lastTorchObservation is left unchanged.
        if (Objects.equals(this.torchState, "active")) {
            String counter;
            if (Objects.equals(enabled, Boolean.TRUE)) {
                counter = "torchOnCallbacks";
            } else if (Objects.equals(enabled, Boolean.FALSE)) {
                counter = "torchOffCallbacks";
            } else {
                // Only null reaches this point, and it counts as unavailable.
                if (enabled != null) {
                    throw new A1.b_2();
                }
                counter = "torchUnavailableCallbacks";
            }
            increment(counter);
            this.lastTorchObservation = a2.o_2.S(new Z1.b_2[]{new Z1.b_2("cameraId", cameraId), new Z1.b_2("enabled", enabled), new Z1.b_2("available", Boolean.valueOf(enabled != null)), new Z1.b_2("continuousNs", ElapsedRealtimeNanosSupplier.INSTANCE.c())});
        }
    }

    public final void increment(String counter) {
        this.counters.put(counter, Long.valueOf(((Number) a2.o_2.P(counter, this.counters)).longValue() + 1L));
    }

    public final void closeWindow(String reason) {
        Map baseline = this.countsBaseline;
        if (baseline == null) {
            return;
        }
        // Does nothing unless a baseline is set.
        Z1.b_2[] windowPairs = new Z1.b_2[5];
        windowPairs[0] = new Z1.b_2("startContinuousNs", this.startContinuousNs);
        windowPairs[1] = new Z1.b_2("endContinuousNs", ElapsedRealtimeNanosSupplier.INSTANCE.c());
        windowPairs[2] = new Z1.b_2("endReason", reason);
        LinkedHashMap linkedHashMap = this.counters;
        // Counter increments since the window was opened
        Map countDeltas = new LinkedHashMap<>(a2.o_2.Q(linkedHashMap.size()));
        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
            // Example: errors at 7 now and 4 at the baseline gives a delta of 3.
            countDeltas.put(entry.getKey(), Long.valueOf(((Number) entry.getValue()).longValue() - ((Number) a2.o_2.P((String) entry.getKey(), baseline)).longValue()));
        }
        windowPairs[3] = new Z1.b_2("counts", countDeltas);
        windowPairs[4] = new Z1.b_2("lastTorchObservation", this.lastTorchObservation);
        Map map = a2.o_2.S(windowPairs);
        this.windows.add(map);
        // Once the list passes 32 windows, the oldest is dropped.
        if (this.windows.size() > 32) {
            this.windows.remove(0);
        }
        // Clearing the baseline makes a second close without a new open do nothing.
        this.countsBaseline = null;
        this.startContinuousNs = null;
    }
}
