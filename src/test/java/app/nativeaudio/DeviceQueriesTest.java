/*
 * Checks the device_queries channel through a Launcher host: battery level, volume percent, clock
 * samples tied to the boot count, and network metadata. Each test stages device values with
 * host.step, then calls a method and checks either the success value or the error text that
 * describe renders.
 */
package app.nativeaudio;

import static launcher.Launcher.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import launcher.Launcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceQueriesTest {
    private static final String CHANNEL = "carrying_the_fire/device_queries";
    private final Launcher host = new Launcher();

    private Map<?, ?> query(String method) {
        return (Map<?, ?>) host.success(CHANNEL, method, null);
    }

    @Test
    public void batteryLevelIsTheCapacity() throws Exception {
        host.step("battery", "64");
        // With a capacity of 64, the answer is exactly 64.
        assertEquals(64, host.success(CHANNEL, "getBatteryLevel", null));
    }

    @Test
    public void volumeIsATruncatedPercentOfTheMaximum() throws Exception {
        host.step("volume", "7", "15");
        // 7 of a 15 maximum is 46.67 percent, which is expected to truncate to 46 rather than
        // round to 47.
        assertEquals(46, host.success(CHANNEL, "getVolume", null));
    }

    @Test
    public void clockSampleBracketsTheWallClockUnderTheBootCount() throws Exception {
        host.step("bootcount", "3");
        Map<?, ?> sample = query("getClockDiagnosticSample");
        assertEquals(3, sample.get("androidBootCount"));
        // The sample brackets the wall-clock read between two continuous readings. Its microsecond
        // UTC value is expected to be a whole number of milliseconds.
        assertTrue((Long) sample.get("continuousBeforeNs") <= (Long) sample.get("continuousAfterNs"));
        assertEquals(0L, (Long) sample.get("systemUtcUs") % 1_000);
    }

    @Test
    public void continuousReadingCarriesTheBootCount() throws Exception {
        host.step("bootcount", "5");
        Map<?, ?> reading = query("getContinuousClockReading");
        assertEquals(5, reading.get("androidBootCount"));
        assertEquals("androidElapsedRealtime", reading.get("clockDomain"));
    }

    @Test
    public void withoutABootCountBothClocksAreUnavailable() throws Exception {
        host.step("bootcount", "none");
        // When the boot count is missing, each clock method fails with its own error code instead
        // of returning a partial map.
        assertEquals("error CLOCK_DIAGNOSTIC_UNAVAILABLE: Native clock bracket unavailable",
                describe(host.call(CHANNEL, "getClockDiagnosticSample", null)));
        assertEquals("error CONTINUOUS_CLOCK_UNAVAILABLE: Android boot count unavailable",
                describe(host.call(CHANNEL, "getContinuousClockReading", null)));
    }

    @Test
    public void metadataReportsAVpnOverWifiAsVpn() throws Exception {
        host.step("transport", "wifi+vpn");
        Map<?, ?> metadata = query("getObservatoryMetadata");
        // When the network has both Wi-Fi and VPN, it is expected to be reported as vpn.
        assertEquals("vpn", metadata.get("transport"));
        assertEquals("available", metadata.get("pathStatus"));
    }

    @Test
    public void metadataWithoutANetworkIsUnknownAndUnavailable() throws Exception {
        host.step("transport", "none");
        Map<?, ?> metadata = query("getObservatoryMetadata");
        assertEquals("unknown", metadata.get("transport"));
        assertEquals("unavailable", metadata.get("pathStatus"));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // An unknown method is expected to yield null from call, unlike the error strings above.
        assertNull(host.call(CHANNEL, "getSomethingElse", null));
    }
}
