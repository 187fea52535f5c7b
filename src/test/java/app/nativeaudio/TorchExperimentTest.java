/*
 * Exercises the torch background experiment over its method channel through a Launcher host, with
 * Robolectric standing in for Android. A "prepare" call waits for the notification permission, and
 * "start" checks that the app is in the foreground and that the values are in range. Start then
 * leaves a pending request that the "services" step turns into a running
 * AndroidTorchBackgroundService, which answers the start. The "snapshot" call reads the counters
 * and windows, and the host's steps play camera, torch, activity and clock events into the run.
 * The service keeps instance, pendingRequest, session and generation in static fields, so they
 * outlive a test unless reset.
 */
package app.nativeaudio;

import static launcher.Launcher.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import com.alvivel.carryingfire.AndroidTorchBackgroundService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import launcher.Launcher;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TorchExperimentTest {
    private static final String CHANNEL = "carrying_the_fire/torch_background_experiment";
    /**
     * 180,000 ms is the three-minute run the plugin accepts, with 60,000 ms left of it.
     */
    private static final Map<String, Object> START = Map.of("durationMs", 180_000, "remainingMs", 60_000);
    private final Launcher host = new Launcher();

    /**
     * Clears the service's static fields before each test, so a run or pending start from an
     * earlier test cannot block this one.
     */
    @Before
    public void noExperimentRuns() {
        AndroidTorchBackgroundService.instance = null;
        AndroidTorchBackgroundService.pendingRequest = null;
        AndroidTorchBackgroundService.session = null;
    }

    /**
     * Returns the reply as text, such as "= null" for success or "error CODE: message".
     */
    private String call(String method, Object arguments) {
        return describe(host.call(CHANNEL, method, arguments));
    }

    private Map<?, ?> snapshot() {
        return (Map<?, ?>) host.success(CHANNEL, "snapshot", null);
    }

    /**
     * The reference stays null until the reply arrives, so "waiting" means it is still unanswered.
     */
    private static String reply(AtomicReference<Object[]> reply) {
        return reply.get() == null ? "waiting" : describe(reply.get()[0]);
    }

    @Test
    public void prepareAsksForNotificationsAndAnswersWhenTheUserDoes() throws Exception {
        // Without the permission the first prepare is held open, and a second prepare made
        // meanwhile is refused at once with NOT_READY.
        AtomicReference<Object[]> prepare = host.send(CHANNEL, "prepare", null);
        assertEquals("waiting", reply(prepare));
        assertEquals("error NOT_READY: Permission request requires an idle visible activity", call("prepare", null));
        host.step("grant");
        assertEquals("= null", reply(prepare));
    }

    @Test
    public void stopFailsAPendingPermissionReply() {
        AtomicReference<Object[]> prepare = host.send(CHANNEL, "prepare", null);
        // Stop succeeds by itself and also ends the held prepare with CANCELLED, instead of
        // leaving it unanswered.
        assertEquals("= null", call("stop", null));
        assertEquals("error CANCELLED: Test stopped during permission request", reply(prepare));
    }

    @Test
    public void startNeedsTheForegroundAndValuesInRange() throws Exception {
        host.step("activity", "stop");
        assertEquals("error NOT_FOREGROUND: Start the test while the app is visible", call("start", START));
        host.step("activity", "start");
        // A duration other than 180,000 ms fails inside the start and is reported as
        // BACKGROUND_START_FAILED carrying the exception's text.
        assertEquals("error BACKGROUND_START_FAILED: java.lang.IllegalArgumentException: Only the three-minute experiment is supported",
                call("start", Map.of("durationMs", 0, "remainingMs", 60_000)));
        // One millisecond past 780,000 ms is refused with the ten-minute message.
        assertEquals("error BACKGROUND_START_FAILED: java.lang.IllegalArgumentException: Start must be within ten minutes",
                call("start", Map.of("durationMs", 180_000, "remainingMs", 780_001)));
        // A refused start leaves no pending request behind.
        assertNull(AndroidTorchBackgroundService.pendingRequest);
    }

    @Test
    public void theServiceAnswersTheStartAndADuplicateFails() throws Exception {
        // "{taskEndReason=notStarted" is exactly 25 characters, so only that prefix of the map's
        // text is compared.
        assertEquals("{taskEndReason=notStarted", snapshot().toString().substring(0, 25));
        AtomicReference<Object[]> start = host.send(CHANNEL, "start", START);
        // A second start fails while the first is only pending, and again after the service runs.
        assertEquals("error BACKGROUND_START_FAILED: java.lang.IllegalStateException: Experiment already active", call("start", START));
        host.step("services");
        assertEquals("= null", reply(start));
        assertEquals("= null", call("progress", null));
        assertEquals(true, snapshot().get("wakeLockHeld"));
        assertEquals("error BACKGROUND_START_FAILED: java.lang.IllegalStateException: Experiment already active", call("start", START));
    }

    @Test
    public void aServiceThatCannotStartFailsTheStartAndFreesTheNext() {
        TorchExperimentPlugin plugin = new TorchExperimentPlugin();
        host.activity.getFlutterEngine().getPlugins().add(plugin);
        plugin.setContext(new ContextWrapper(host.activity.getApplication()) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("background start not allowed");
            }
        });
        assertEquals("error BACKGROUND_START_FAILED: java.lang.IllegalStateException: background start not allowed", call("start", START));
        assertNull(AndroidTorchBackgroundService.pendingRequest);
    }

    @Test
    public void aStaleGenerationDoesNotTakeOver() throws Exception {
        AtomicReference<Object[]> start = host.send(CHANNEL, "start", START);
        // Raising the generation after the request was queued makes that request stale, so the
        // service neither takes over nor answers.
        AndroidTorchBackgroundService.generation++;
        host.step("services");
        assertEquals("waiting", reply(start));
        assertNull(AndroidTorchBackgroundService.instance);
    }

    @Test
    public void theRunCountsHeartbeatsTorchAndAWindowThenExpires() throws Exception {
        host.step("camera", "0");
        host.step("camera", "1");
        // The waits add up to 73,500 ms against 60,000 ms remaining, so the run passes its
        // deadline, ends and releases the wake lock.
        host.send(CHANNEL, "start", START);
        host.step("services");
        host.step("torch", "0", "on");
        host.step("torch", "1", "on");
        host.step("wait", "1500");
        // Stopping and then starting the activity closes one window that holds the torch-off and
        // the two heartbeats of the 2,000 ms wait; the repeated start adds no second window.
        host.step("activity", "stop");
        host.step("torch", "0", "off");
        host.step("wait", "2000");
        host.step("activity", "start");
        host.step("activity", "start");
        host.step("wait", "70000");
        // This torch-on comes after the run has ended and is not counted.
        host.step("torch", "0", "on");
        Map<?, ?> snapshot = snapshot();
        assertEquals("deadlineOrWakeLockLost", snapshot.get("taskEndReason"));
        Map<?, ?> counts = (Map<?, ?>) snapshot.get("counts");
        assertEquals(65L, counts.get("nativeHeartbeats"));
        assertEquals(1L, counts.get("torchOnCallbacks"));
        assertEquals(1L, counts.get("torchOffCallbacks"));
        assertEquals(1L, counts.get("offReceived"));
        List<?> windows = (List<?>) snapshot.get("intervals");
        assertEquals(1, windows.size());
        Map<?, ?> window = (Map<?, ?>) ((Map<?, ?>) windows.get(0)).get("counts");
        assertEquals(1L, window.get("torchOffCallbacks"));
        assertEquals(2L, window.get("nativeHeartbeats"));
        // The widest gap between heartbeats is 1,000,000,000 ns, which is one second.
        assertEquals(1_000_000_000L, snapshot.get("largestHeartbeatGapNs"));
        assertEquals(false, snapshot.get("wakeLockHeld"));
        // On expiry the plugin sends Dart one "expired" call with a null argument.
        assertEquals(List.of(CHANNEL + ": invoke expired null"), host.toDart());
        assertEquals("error NOT_ACTIVE: Background service is no longer active", call("progress", null));
    }

    @Test
    public void aWindowClosesOnceAndAtMost32AreKept() {
        // Each pass sets a fresh baseline before closing, so 33 windows are closed with start
        // times 0 to 32. The cap of 32 drops the oldest, which leaves 1 first. The last call has
        // no new baseline and adds nothing.
        TorchDiagnostics session = new TorchDiagnostics();
        for (long i = 0; i < 33; i++) {
            session.countsBaseline = Map.copyOf(session.counters);
            session.startContinuousNs = i;
            session.closeWindow("activityStarted");
        }
        session.closeWindow("activityStarted");
        assertEquals(32, session.windows.size());
        assertEquals(1L, ((Map<?, ?>) session.windows.get(0)).get("startContinuousNs"));
    }
}
