// The start: a host stand-in, not a test. It builds MainActivity under Robolectric (Android is the
// host; its shadows play the device) and reads a calls file, playing Dart and the device's user:
//   CHANNEL METHOD [JSON]   sent as Dart would; the reply is printed
//   ... &                   the same, without waiting: the reply is printed when it comes
//   !STEP ARGS              a host step (see step())
// Anything the app sends to Dart is printed after the line that caused it, marked "<-".
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import com.alvivel.carryingfire.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

public final class Launcher {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    private int printed;
    private final List<Object[]> waiting = new ArrayList<>();

    public static void main(String[] args) {
        System.setProperty("launcher.calls", args[0]);
        org.junit.runner.Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        @Test
        @SuppressWarnings("unchecked")
        public void run() throws Exception {
            Launcher host = new Launcher();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("launcher.calls")))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                boolean later = line.endsWith("&");
                String[] part = line.replaceAll("&$", "").trim().split("\\s+", 3);
                if (line.startsWith("!")) {
                    host.step(line.substring(1).trim().split("\\s+"));
                } else if (later) {
                    host.waiting.add(new Object[] {part[1], host.send(part[0], part[1], part.length > 2 ? parse(part[2]) : null)});
                } else {
                    System.out.println("  " + describe(host.call(part[0], part[1], part.length > 2 ? parse(part[2]) : null)));
                }
                for (String message : host.toDart()) System.out.println("  <- " + message);
                host.waiting.removeIf(waiting -> {
                    Object[] reply = ((AtomicReference<Object[]>) waiting[1]).get();
                    if (reply != null) System.out.println("  " + waiting[0] + " " + describe(reply[0]));
                    return reply != null;
                });
            }
        }
    }

    /** Sends a method call as Dart would and waits up to 30 s for the reply (null: not implemented). */
    public Object call(String channel, String method, Object arguments) {
        AtomicReference<Object[]> reply = send(channel, method, arguments);
        // Dart's invokeMethod waits with no time limit; this stops after 30 s of real time and
        // throws, so a reply that only a later line of the calls file would cause is never seen.
        long until = System.currentTimeMillis() + 30_000;
        while (reply.get() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            if (reply.get() == null) pause(1);
        }
        if (reply.get() == null) throw new IllegalStateException("No reply to " + channel + " " + method);
        return reply.get()[0];
    }

    /** Sends a method call as Dart would; the reply, when it comes, is set as its only element. */
    public AtomicReference<Object[]> send(String channel, String method, Object arguments) {
        AtomicReference<Object[]> reply = new AtomicReference<>();
        dart.handlePlatformMessage(channel, new MethodCall(method, arguments), value -> reply.set(new Object[] {value}));
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** The value of a success reply; anything else fails. */
    public Object success(String channel, String method, Object arguments) {
        Object reply = call(channel, method, arguments);
        if (!(reply instanceof List) || !"success".equals(((List<?>) reply).get(0))) throw new AssertionError(describe(reply));
        return ((List<?>) reply).get(1);
    }

    /** One host step: the device's state or its user's act. */
    public void step(String... a) throws Exception {
        Context app = activity.getApplicationContext();
        switch (a[0]) {
            case "battery": // percent
                shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, Integer.parseInt(a[1]));
                break;
            case "volume": { // music stream index [max]
                AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                if (a.length > 2) shadowOf(audio).setStreamMaxVolume(Integer.parseInt(a[2]));
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(a[1]), 0);
                break;
            }
            case "bootcount": // N or none
                Settings.Global.putString(app.getContentResolver(), Settings.Global.BOOT_COUNT, a[1].equals("none") ? null : a[1]);
                break;
            case "transport": { // none, or transports joined by +: wifi, cellular, ethernet, vpn
                ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(connectivity).setDefaultNetworkActive(!a[1].equals("none"));
                if (a[1].equals("none")) break;
                NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                for (String transport : a[1].split("\\+")) {
                    shadowOf(capabilities).addTransportType(TRANSPORTS.indexOf(transport));
                }
                shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
                break;
            }
            case "ssid": { // the connected Wi-Fi network's name, or none
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(a[1].equals("none") ? "<unknown ssid>" : "\"" + a[1] + "\"");
                shadowOf(info).setNetworkId(a[1].equals("none") ? -1 : 1);
                shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
                break;
            }
            case "grant":
            case "deny": { // answers the pending permission request
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request == null || request == answered) throw new IllegalStateException("No permission request is pending");
                answered = request;
                int[] results = new int[request.requestedPermissions.length];
                if (a[0].equals("grant")) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                else java.util.Arrays.fill(results, -1);
                Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
                break;
            }
            case "services": // starts the services the app asked to start
                for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                    String name = intent.getComponent().getClassName();
                    ServiceController<?> service = services.get(name);
                    if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                        service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
                        services.put(name, service);
                    }
                    // Android gives each start request its own rising start id; here the id is the
                    // number of services built so far, so repeated starts of one service share an
                    // id.
                    service.withIntent(intent).startCommand(0, services.size());
                }
                break;
            case "network": { // available (a Wi-Fi network) or unavailable: answers the app's network requests
                ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                android.net.Network network = ShadowNetwork.newInstance(100);
                NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
                for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                    // Every registered callback gets the answer whatever its request asked for,
                    // unlike Android, which answers only callbacks whose request the network
                    // satisfies.
                    if (a[1].equals("available")) callback.onAvailable(network);
                    else callback.onUnavailable();
                }
                break;
            }
            case "activity": // stop, start or destroy
                if (a[1].equals("stop")) controller.pause().stop();
                else if (a[1].equals("start")) controller.restart().resume();
                else controller.pause().stop().destroy();
                break;
            case "camera": { // ID: a camera with a flash
                CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
                shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
                shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(a[1], characteristics);
                break;
            }
            case "torch": // ID on|off
                ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).setTorchMode(a[1], a[2].equals("on"));
                break;
            case "asset": { // NAME [RATE CHANNELS MS]: an asset under flutter_assets/, with a 16-bit PCM tone track
                String name = a[1];
                int rate = a.length > 2 ? Integer.parseInt(a[2]) : 0, channels = a.length > 2 ? Integer.parseInt(a[3]) : 0;
                long ms = a.length > 2 ? Long.parseLong(a[4]) : 0;
                byte[] pcm = new byte[(int) (rate * ms / 1000) * channels * 2];
                // A real build ships encoded audio; this track is raw 16-bit little-endian PCM, a
                // 440 Hz sine at amplitude 8000, with every channel of a frame holding the same
                // sample.
                for (int i = 0; i < pcm.length / 2; i++) {
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate));
                    pcm[2 * i] = (byte) sample;
                    pcm[2 * i + 1] = (byte) (sample >> 8);
                }
                // A compressed entry of an APK added to the app's assets, as a build would ship it.
                java.io.File apk = java.io.File.createTempFile("host-assets", ".apk");
                try (ZipOutputStream zip = new ZipOutputStream(new java.io.FileOutputStream(apk))) {
                    zip.putNextEntry(new ZipEntry("assets/flutter_assets/" + name));
                    zip.write(pcm.length > 0 ? pcm : "no audio".getBytes());
                }
                AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getAbsolutePath());
                if (rate > 0) {
                    // The extractor reads the copy that the app makes of a compressed asset.
                    MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
                    format.setLong(MediaFormat.KEY_DURATION, ms * 1000);
                    String copy = new java.io.File(app.getCacheDir(), "ctf_native_audio/" + name.substring(name.lastIndexOf('/') + 1)).getAbsolutePath();
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy), format, pcm);
                    // This decoder copies its input to its output unchanged, unlike a real codec,
                    // so the PCM bytes come out exactly as written.
                    ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
                }
                break;
            }
            case "media": // URI MS SPEED: the player engine can load URI (MS long) at SPEED media ms per ms
                T.E_2.SERVED.put(a[1], new double[] {Double.parseDouble(a[2]), Double.parseDouble(a[3])});
                break;
            case "wait": // N ms of the device's clock
                // On a device the clock and real time pass together; here wait moves only the
                // looper's clock, running what falls due, while sleep lets only real time pass.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(a[1])));
                break;
            case "sleep": // N ms of real time, for the app's own threads and the native stand-in
                pause(Long.parseLong(a[1]));
                shadowOf(Looper.getMainLooper()).idle();
                break;
            default:
                throw new IllegalArgumentException("Unknown host step " + a[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final List<String> TRANSPORTS = List.of("cellular", "wifi", "bluetooth", "ethernet", "vpn");

    /** What the app sent to Dart since the last look, one line each. */
    public List<String> toDart() {
        List<String> lines = new ArrayList<>();
        for (; printed < dart.sent.size(); printed++) {
            Object[] sent = dart.sent.get(printed);
            Object message = sent[1];
            lines.add(sent[0] + ": " + (message == null ? "end of stream"
                    : message instanceof MethodCall ? "invoke " + ((MethodCall) message).method + " " + json(((MethodCall) message).arguments)
                    : "event " + json(((List<?>) message).get(1))));
        }
        return lines;
    }

    public static String describe(Object reply) {
        if (reply == null) return "not implemented";
        List<?> envelope = (List<?>) reply;
        return envelope.get(0).equals("success") ? "= " + json(envelope.get(1)) : "error " + envelope.get(1) + ": " + envelope.get(2);
    }

    public static String json(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }

    /** JSON text as Dart's standard codec would hand it over: maps, lists, numbers, strings. */
    public static Object parse(String text) throws Exception {
        return plain(new JSONTokener(text).nextValue());
    }

    private static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
