/*
 * Tests the native_audio channel end to end and NativeAudioDecoder's PCM handling directly. The
 * channel tests create, probe and destroy the engine, then prepare, start, query, seek and stop a
 * staged asset. The decoder tests use openDecoder to make a decoder that looks prepared against an
 * opened native stream. They feed writePcm buffers built by pcm and read the native buffered or
 * consumed frame counts. release runs after each test, so no engine or stream carries over.
 */
package app.nativeaudio;

import static launcher.Launcher.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import com.alvivel.carryingfire.NativeAudioBridge;
import java.nio.ByteBuffer;
import java.util.Map;
import launcher.Launcher;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {
    private static final String CHANNEL = "carrying_the_fire/native_audio";
    private final Launcher host = new Launcher();

    private Map<?, ?> call(String method, Object arguments) {
        return (Map<?, ?>) host.success(CHANNEL, method, arguments);
    }

    @After
    public void release() {
        // Runs even when a test fails, so the next test starts without an engine.
        NativeAudioBridge.instance.release();
    }

    @Test
    public void createLoadsTheLibraryAndDestroyReleasesTheEngine() {
        Map<?, ?> created = call("create", null);
        assertEquals(true, created.get("nativeLibraryLoaded"));
        assertEquals(true, created.get("engineCreated"));
        assertEquals(true, call("probe", null).get("engineCreated"));
        assertEquals(false, call("destroy", null).get("engineCreated"));
    }

    @Test
    public void probesOpenAndCloseAStream() {
        Map<?, ?> open = call("openStreamProbe", null);
        assertEquals(60, open.get("checkpoint"));
        assertEquals(true, open.get("streamOpened"));
        assertEquals(true, open.get("streamClosed"));
        Map<?, ?> callback = call("runCallbackTest", null);
        assertEquals("callbackDrivenClickAndTone", callback.get("probePurpose"));
        assertTrue((Integer) callback.get("callbackCount") > 0);
    }

    @Test
    public void preparedAssetPlaysSeeksAndStops() throws Exception {
        // Starting before any prepare is expected to report notPrepared rather than fail the call.
        assertEquals("notPrepared", call("startPerformance", null).get("error"));
        host.step("asset", "tone.pcm", "48000", "2", "3000");
        Map<?, ?> prepared = call("preparePerformance", Map.of("assetPath", "tone.pcm"));
        assertEquals(true, prepared.get("prepared"));
        // The staged duration of 3000 ms comes back as 3000000 µs.
        assertEquals(3_000_000L, prepared.get("durationUs"));
        assertEquals("audio/raw", prepared.get("mime"));
        assertEquals(48000, prepared.get("decoderSampleRate"));
        assertEquals(2, prepared.get("decoderChannelCount"));
        assertEquals(true, call("startPerformance", null).get("armed"));
        host.step("sleep", "100");
        assertTrue(((Number) call("performanceStatus", null).get("framesConsumed")).longValue() > 0);
        Map<?, ?> seek = call("seekPerformance", Map.of("positionUs", -5));
        assertEquals(true, seek.get("seekPrepared"));
        // A negative seek target is expected to come back as a base position of 0.
        assertEquals(0L, seek.get("basePositionUs"));
        assertEquals(true, call("stopPerformance", null).get("stopped"));
        assertEquals("closed", call("performanceStatus", null).get("streamState"));
    }

    @Test
    public void aFailedPrepareTearsDownSoTheNextStartsClean() throws Exception {
        // A missing assetPath is a channel error. A file with no audio track is instead a normal
        // reply with prepared false.
        assertEquals("error INVALID_ARGS: preparePerformance requires assetPath", describe(host.call(CHANNEL, "preparePerformance", Map.of())));
        host.step("asset", "notes.txt");
        Map<?, ?> failed = call("preparePerformance", Map.of("assetPath", "notes.txt"));
        assertEquals(false, failed.get("prepared"));
        assertEquals("No audio track found in notes.txt", failed.get("error"));
        host.step("asset", "tone.pcm", "44100", "1", "2000");
        // A successful prepare right after a failed one shows that the failure left nothing
        // behind.
        assertEquals(true, call("preparePerformance", Map.of("assetPath", "tone.pcm")).get("prepared"));
    }

    /**
     * Fills in what a prepare would have set: 48 kHz, stereo, stream opened. It opens a native
     * stream of capacityFrames and installs the decoder as the bridge's engine.
     */
    private NativeAudioDecoder openDecoder(int capacityFrames) {
        NativeAudioDecoder decoder = new NativeAudioDecoder(host.activity.getApplicationContext(), "tone.pcm");
        decoder.decoderSampleRate = 48000;
        decoder.decoderChannelCount = 2;
        decoder.streamOpened = true;
        NativeAudioBridge.openPerformanceStream(48000, 2, capacityFrames);
        NativeAudioBridge.engine = decoder;
        return decoder;
    }

    private static MediaCodec.BufferInfo pcm(int frames, long presentationUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // 4 bytes per frame matches the two channels with two bytes per sample.
        info.set(0, frames * 4, presentationUs, 0);
        return info;
    }

    @Test
    public void writePcmDropsTheEncoderDelayAcrossBuffers() throws Exception {
        NativeAudioDecoder decoder = openDecoder(96000);
        decoder.framesToSkip = 1105;
        // Of the 1105 frames to skip, the first 1024-frame buffer is dropped whole, which leaves
        // 81.
        decoder.writePcm(ByteBuffer.allocate(4096), pcm(1024, 0));
        assertEquals(0, NativeAudioBridge.nativePerformanceBufferedFrames());
        decoder.writePcm(ByteBuffer.allocate(4096), pcm(1024, 21333));
        // The second buffer loses its first 81 frames, and 1024 - 81 = 943 are written.
        assertEquals(943, NativeAudioBridge.nativePerformanceBufferedFrames());
    }

    @Test
    public void writePcmTrimsUpToTheSeekTargetOnce() throws Exception {
        NativeAudioDecoder decoder = openDecoder(96000);
        decoder.seekStartUs = 1_000_000;
        // At 48 kHz this buffer covers 900000 to about 921333 µs, which is wholly before the
        // 1000000 µs target, so all of it is dropped.
        decoder.writePcm(ByteBuffer.allocate(4096), pcm(1024, 900_000));
        assertEquals(0, NativeAudioBridge.nativePerformanceBufferedFrames());
        decoder.writePcm(ByteBuffer.allocate(4096), pcm(1024, 990_000));
        // Starting 10000 µs before the target, the buffer loses 10000 × 48000 / 1000000 = 480
        // frames.
        assertEquals(1024 - 480, NativeAudioBridge.nativePerformanceBufferedFrames());
        decoder.writePcm(ByteBuffer.allocate(4096), pcm(1024, 0));
        // A later buffer at 0 µs is kept whole, which shows that trimming stopped after the target
        // was reached.
        assertEquals(2 * 1024 - 480, NativeAudioBridge.nativePerformanceBufferedFrames());
    }

    @Test
    public void writePcmRetriesWhileTheQueueIsFull() throws Exception {
        NativeAudioDecoder decoder = openDecoder(100);
        NativeAudioBridge.Companion.armPerformance();
        // 150 frames (600 bytes) into a queue of 100 frames can only finish as the armed stream
        // consumes. The sum shows that no frame was lost.
        decoder.writePcm(ByteBuffer.allocate(600), pcm(150, 0));
        Map<String, Object> status = NativeAudioBridge.performanceStatus();
        assertEquals(150L, ((Number) status.get("framesConsumed")).longValue() + (Integer) status.get("bufferedFrames"));
    }

    @Test
    public void snapshotPositionIsTheBasePlusTheFramesConsumed() throws Exception {
        NativeAudioDecoder decoder = openDecoder(96000);
        decoder.basePositionUs = 2_000_000;
        // 24000 frames is half a second of stereo audio at 48 kHz.
        decoder.writePcm(ByteBuffer.allocate(96000), pcm(24000, 0));
        NativeAudioBridge.Companion.armPerformance();
        host.step("sleep", "50");
        Map<String, Object> snapshot = decoder.snapshot();
        long consumed = ((Number) snapshot.get("framesConsumed")).longValue();
        assertTrue(consumed > 0);
        // For example, 4800 frames consumed adds 100000 µs, for a position of 2100000.
        assertEquals(2_000_000 + consumed * 1_000_000 / 48000, snapshot.get("positionUs"));
    }

    @Test
    public void aSecondFormatChangeWithOtherValuesIsFatal() throws Exception {
        host.step("asset", "tone.pcm", "48000", "2", "1000");
        NativeAudioDecoder decoder = openDecoder(96000);
        // Records 44100 Hz while the codec is set up for 48000 Hz, so the codec's output format
        // disagrees with the already open stream.
        decoder.decoderSampleRate = 44100;
        decoder.extractor = new MediaExtractor();
        decoder.codec = MediaCodec.createDecoderByType("audio/raw");
        decoder.codec.configure(MediaFormat.createAudioFormat("audio/raw", 48000, 2), null, null, 0);
        decoder.codec.start();
        decoder.inputEos = true;
        try {
            // The mismatch is expected to throw IllegalStateException, not to reopen the stream.
            decoder.pumpOnce();
            throw new AssertionError("no failure");
        } catch (IllegalStateException expected) {
            assertEquals("Decoded PCM format changed after native stream opened", expected.getMessage());
        }
    }
}
