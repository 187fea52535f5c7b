/*
 * Drives the temporary Wi-Fi join channel through a Launcher host under Robolectric. A join first
 * waits for the nearby-Wi-Fi permission, answered by the "grant" or "deny" steps, unless the test
 * grants it up front. It then waits for a network callback, and "available" binds the process to
 * that network. Release and cancel undo the binding and unregister the callbacks, and the test
 * checks this through the ConnectivityManager shadow. The last two tests set WifiNetworkRestorer
 * and the legacy pending result directly to exercise the older saved-network path.
 */
package app.nativeaudio;

import static launcher.Launcher.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import launcher.Launcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class WifiJoinTest {
    private static final String CHANNEL = "carrying_the_fire/temporary_wifi";
    private final Launcher host = new Launcher();
    /**
     * Taken from the same activity, so it sees the binding and the callbacks that the plugin
     * makes.
     */
    private final ConnectivityManager connectivity =
            (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

    private AtomicReference<Object[]> join(String ssid) {
        return host.send(CHANNEL, "requestTemporaryJoin", Map.of("ssid", ssid, "wifiPassword", "secret123"));
    }

    private static Object status(AtomicReference<Object[]> reply) {
        // A reply's first element is a list whose second element is the result map, and its
        // "status" entry is returned; before any reply this gives null.
        return reply.get() == null ? null : ((Map<?, ?>) ((List<?>) reply.get()[0]).get(1)).get("status");
    }

    @Test
    public void blankArgumentsAreInvalid() {
        // A password of only a space counts as missing, and cancel needs a non-empty SSID.
        assertEquals("error INVALID_ARGS: Missing SSID or password",
                describe(host.call(CHANNEL, "requestTemporaryJoin", Map.of("ssid", "Lab", "wifiPassword", " "))));
        assertEquals("error INVALID_ARGS: Missing SSID", describe(host.call(CHANNEL, "cancelPendingJoin", Map.of("ssid", ""))));
    }

    @Test
    public void grantedJoinConnectsBindsAndIsReleased() throws Exception {
        // No permission is granted yet, so the reply stays empty until the grant.
        AtomicReference<Object[]> reply = join("Lab");
        assertNull(reply.get());
        host.step("grant");
        host.step("network", "available");
        assertEquals("connected", status(reply));
        assertNotNull(connectivity.getBoundNetworkForProcess());
        // A repeat join of the connected SSID answers "connected" at once.
        assertEquals("connected", status(join("Lab")));
        host.call(CHANNEL, "releaseTemporaryJoin", null);
        assertNull(connectivity.getBoundNetworkForProcess());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void deniedOrAlreadyAskedPermissionFails() throws Exception {
        AtomicReference<Object[]> first = join("Lab");
        // While one permission request is open, a second join fails at once and names its own
        // SSID.
        assertEquals("{status=failed, ssid=Other, message=A Wi-Fi permission request is already active}",
                ((List<?>) join("Other").get()[0]).get(1).toString());
        host.step("deny");
        assertEquals("failed", status(first));
    }

    @Test
    public void unavailableNetworkFailsAndAJoinWhileActiveFails() throws Exception {
        // Granting in advance skips the permission wait, so the join goes straight to its network
        // request and a second SSID is refused while it runs.
        shadowOf(host.activity.getApplication()).grantPermissions(android.Manifest.permission.NEARBY_WIFI_DEVICES);
        AtomicReference<Object[]> reply = join("Lab");
        assertEquals("failed", status(join("Other")));
        host.step("network", "unavailable");
        assertEquals("failed", status(reply));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void aCallbackThatIsNotTheCurrentRequestIsIgnored() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(android.Manifest.permission.NEARBY_WIFI_DEVICES);
        AtomicReference<Object[]> reply = join("Lab");
        // A new callback for the same SSID is not the registered one, so its onAvailable neither
        // answers nor binds.
        new WifiJoinNetworkCallback(host.activity, "Lab").onAvailable(ShadowNetwork.newInstance(7));
        assertNull(reply.get());
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void cancelTakesThePermissionWaiterBeforeTheJoinThenNothing() throws Exception {
        AtomicReference<Object[]> asking = join("Lab");
        // Cancelling another SSID finds nothing. Cancelling "Lab" ends the permission waiter, and
        // once permission is granted, cancelling the network join ends it too and removes its
        // callback.
        assertEquals("{status=nothingPending}", host.success(CHANNEL, "cancelPendingJoin", Map.of("ssid", "Other")).toString());
        host.call(CHANNEL, "cancelPendingJoin", Map.of("ssid", "Lab"));
        assertEquals("cancelled", status(asking));
        shadowOf(host.activity.getApplication()).grantPermissions(android.Manifest.permission.NEARBY_WIFI_DEVICES);
        AtomicReference<Object[]> joining = join("Lab");
        assertEquals("{status=cancelled}", host.success(CHANNEL, "cancelPendingJoin", Map.of("ssid", "Lab")).toString());
        assertEquals("cancelled", status(joining));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void currentSsidIsUnquotedOrNull() throws Exception {
        // The quotes that Android puts around an SSID are stripped, and "none" makes the answer
        // null.
        host.step("ssid", "HomeNet");
        assertEquals("HomeNet", host.success(CHANNEL, "currentSsid", null));
        host.step("ssid", "none");
        assertNull(host.success(CHANNEL, "currentSsid", null));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void restoreReenablesSavedNetworksAndRemovesOnlyTheAddedOne() {
        // State set by hand: the previous connection was Home, Home was enabled and Off was
        // disabled, and the joined Lab configuration was added by the app, so restore should
        // remove it.
        WifiNetworkRestorer restorer = host.activity.legacyWifi.getValue();
        WifiManager wifi = restorer.registry.wifiManager;
        int home = wifi.addNetwork(config("Home"));
        int off = wifi.addNetwork(config("Off"));
        int added = wifi.addNetwork(config("Lab"));
        wifi.enableNetwork(added, true);
        restorer.snapshot = new LegacyWifiConnectionSnapshot(home, "Home");
        restorer.networks = Arrays.asList(new LegacyWifiConfiguredNetwork(home, "Home", true), new LegacyWifiConfiguredNetwork(off, "Off", false));
        restorer.networkId = added;
        restorer.removeConfigured = true;
        restorer.restoring = true;
        restorer.restore();
        assertTrue(shadowOf(wifi).isNetworkEnabled(home));
        assertFalse(shadowOf(wifi).isNetworkEnabled(off));
        assertNull(shadowOf(wifi).getWifiConfiguration(added));
        assertFalse(restorer.restoring);
        // Restoring is now false, so a second restore aimed at Home leaves its configuration in
        // place.
        restorer.networkId = home;
        restorer.restore();
        assertNotNull(shadowOf(wifi).getWifiConfiguration(home));
    }

    @Test
    public void legacyPollAnswersConnectedOnceTheJoinedSsidIsCurrent() throws Exception {
        WifiNetworkRestorer restorer = host.activity.legacyWifi.getValue();
        AtomicReference<Object> reply = new AtomicReference<>();
        // Fills the legacy pending result with a reply that records only success, so a failure
        // would leave it null.
        host.activity.legacyPending.pending = new PendingWifiResult("Lab", new io.flutter.plugin.common.MethodChannel.Result() {
            public void success(Object result) { reply.set(result); }
            public void error(String code, String message, Object details) {}
            public void notImplemented() {}
        });
        restorer.ssid = "Lab";
        restorer.restoring = true;
        // The deadline is 1,000 ms away, so each 250 ms wait below stays inside it. Running the
        // timeout task starts the polling.
        host.activity.joinDeadline = android.os.SystemClock.elapsedRealtime() + 1_000;
        host.activity.timeoutTask.run();
        host.step("wait", "250");
        assertNull(reply.get());
        host.step("ssid", "Lab");
        host.step("wait", "250");
        assertEquals("connected", ((Map<?, ?>) reply.get()).get("status"));
    }

    private static WifiConfiguration config(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration keeps an SSID inside double quotes.
        config.SSID = "\"" + ssid + "\"";
        return config;
    }
}
