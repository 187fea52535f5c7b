/*
 * Decodes the audio track of one Flutter asset with MediaExtractor and MediaCodec, and feeds the
 * PCM into a native performance stream through NativeAudioBridge. PrepareCommand, SeekCommand and
 * StopCommand objects are handled by handleCommand, which answers each one by setting result or
 * error on the command's AudioResultHolder and counting down its latch. A seek is accepted only
 * after a successful prepare. preparePlayback opens the asset, starts the codec and calls
 * primeBuffer, which loops over pumpOnce. pumpOnce opens the native stream on the first output
 * format and passes each decoded buffer to writePcm. seekTo and releaseCodec reset the shared
 * decoding state (end-of-stream flags, frames to skip, seek target) that pumpOnce and writePcm
 * read.
 */
package app.nativeaudio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.player.DispatchRunnable;

import com.alvivel.carryingfire.NativeAudioBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class NativeAudioDecoder {
    public final Context context;
    public final String assetPath;
    /**
     * Seek requests and shutdown put their commands on this queue, and each command carries the
     * holder its answer is written to.
     */
    public final LinkedBlockingQueue<DecoderCommand> commandQueue = new LinkedBlockingQueue<>();
    /**
     * This thread is started at the end of the constructor, so it exists for the whole life of the
     * object. shutdown waits at most 2 seconds for it to end.
     */
    public final Thread decoderThread = new Thread(new DispatchRunnable(13, this), "ctf-native-media-decoder");
    /**
     * Only the stop handling sets this to false. Once it is false, primeBuffer and the enqueue
     * loop in writePcm stop, and shutdown returns at once.
     */
    public volatile boolean running;
    /**
     * These fields are volatile because decoding writes them and snapshot reports them, and
     * volatile makes the latest values visible to a thread other than the writer.
     */
    public volatile boolean prepared;
    public volatile long durationUs;
    public volatile String mimeType;
    public volatile int decoderSampleRate;
    public volatile int decoderChannelCount;
    public volatile int pcmEncoding;
    public volatile int encoderDelayFrames;
    public volatile int encoderPaddingFrames;
    public volatile long basePositionUs;
    public volatile String fatalError;
    public MediaExtractor extractor;
    public MediaCodec codec;
    public AssetFileDescriptor assetDescriptor;
    public File cachedFile;
    public boolean streamOpened;
    /**
     * Both values are set when the native stream opens. primeFrames is one second of frames, which
     * primeBuffer waits to see buffered. bufferFrames is 1.5 seconds.
     */
    public int bufferFrames;
    public int primeFrames;
    public boolean inputEos;
    public boolean outputEos;
    /**
     * Counts the frames still to drop from the front of decoded output. It starts at the encoder
     * delay after prepare and after a seek to 0.
     */
    public int framesToSkip;
    /**
     * Seek target in µs that writePcm trims up to. A value of 0 means no trim is pending, so a
     * seek to 0 relies on framesToSkip instead.
     */
    public long seekStartUs;
    /**
     * Reused for every dequeueOutputBuffer call, which fills it with the size, offset, time and
     * flags of the returned buffer.
     */
    public final MediaCodec.BufferInfo outputBufferInfo;

    public NativeAudioDecoder(Context context, String assetPath) {
        this.context = context;
        this.assetPath = assetPath;
        this.running = true;
        this.mimeType = "";
        // 16-bit PCM is assumed until the codec reports its output format.
        this.pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
        this.outputBufferInfo = new MediaCodec.BufferInfo();
        // The thread is started after every field, including outputBufferInfo, has been assigned.
        this.decoderThread.start();
    }

    /**
     * Opens the asset and picks the first audio track. It reads the duration and the gapless trim
     * values, starts the codec, then primes the native buffer. If it throws, handleCommand
     * releases whatever was opened.
     */
    public final void preparePlayback() throws IOException, InterruptedException {
        // Lookup key of the asset inside the Flutter assets directory
        FlutterLoader loader = FlutterInjector.instance().flutterLoader();
        String lookupKeyForAsset = loader.getLookupKeyForAsset(this.assetPath);
        // Any Exception in this block moves on to the cache-file path below. That includes the
        // zero-length check and a rethrown setDataSource failure.
        try {
            AssetFileDescriptor descriptor = this.context.getAssets().openFd(lookupKeyForAsset);
            if (descriptor.getLength() <= 0L) {
                descriptor.close();
                throw new IllegalStateException("Asset file descriptor has no length");
            }
            MediaExtractor mediaExtractor = new MediaExtractor();
            try {
                // If setDataSource fails, the extractor and descriptor are released before
                // rethrowing, so only a working pair is ever stored in the fields.
                mediaExtractor.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } catch (Throwable error) {
                mediaExtractor.release();
                descriptor.close();
                throw error;
            }
            // The descriptor is stored so that releaseCodec closes it.
            this.assetDescriptor = descriptor;
            this.extractor = mediaExtractor;
        } catch (Exception openError) {
            // Fall back to a copy of the asset in the cache directory
            File cacheDir = new File(this.context.getCacheDir(), "ctf_native_audio");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw new IllegalStateException("Unable to create native audio cache directory");
            }
            // Uses the part of assetPath after the last '/', or the whole path when there is no
            // '/'. For example, "sounds/fire.m4a" becomes "fire.m4a".
            File cacheFile = new File(cacheDir, StringsKt.substringAfterLast(this.assetPath, '/', this.assetPath));
            InputStream input = this.context.getAssets().open(lookupKeyForAsset);
            try {
                FileOutputStream output = new FileOutputStream(cacheFile);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KiB chunks until read returns -1.
                    for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                        output.write(buffer, 0, read);
                    }
                } catch (Throwable error) {
                    // closeFinally closes the stream while keeping the original error as the one
                    // that propagates.
                    CloseableKt.closeFinally(output, error);
                    throw error;
                }
                output.close();
            } catch (Throwable error) {
                CloseableKt.closeFinally(input, error);
                throw error;
            }
            input.close();
            // Remembered so that releaseCodec deletes the copy.
            this.cachedFile = cacheFile;
            MediaExtractor fileExtractor = new MediaExtractor();
            try {
                fileExtractor.setDataSource(cacheFile.getAbsolutePath());
            } catch (Throwable error) {
                fileExtractor.release();
                throw error;
            }
            this.extractor = fileExtractor;
        }
        MediaExtractor mediaExtractor = this.extractor;
        if (mediaExtractor == null) {
            throw new IllegalStateException("Required value was null.");
        }
        int trackCount = mediaExtractor.getTrackCount();
        int trackIndex = 0;
        MediaFormat trackFormat;
        // Scans the tracks in order and stops at the first one whose mime starts with "audio/".
        // The mime is kept for createDecoderByType.
        while (true) {
            if (trackIndex >= trackCount) {
                trackIndex = -1;
                trackFormat = null;
                break;
            }
            trackFormat = mediaExtractor.getTrackFormat(trackIndex);
            String mime = trackFormat.getString("mime");
            if (mime != null && mime.startsWith("audio/")) {
                this.mimeType = mime;
                break;
            }
            trackIndex++;
        }
        if (trackIndex < 0 || trackFormat == null) {
            throw new IllegalStateException("No audio track found in " + this.assetPath);
        }
        mediaExtractor.selectTrack(trackIndex);
        // A missing or non-positive duration is fatal.
        this.durationUs = trackFormat.containsKey("durationUs") ? trackFormat.getLong("durationUs") : 0L;
        if (this.durationUs <= 0) {
            throw new IllegalStateException("Audio duration unavailable for " + this.assetPath);
        }
        // A missing, unreadable or negative delay or padding becomes 0.
        int delayFrames;
        try {
            if (trackFormat.containsKey("encoder-delay")) {
                delayFrames = Math.max(0, trackFormat.getInteger("encoder-delay"));
            } else {
                delayFrames = 0;
            }
        } catch (Exception ignored) {
            delayFrames = 0;
        }
        this.encoderDelayFrames = delayFrames;
        int paddingFrames;
        try {
            if (trackFormat.containsKey("encoder-padding")) {
                paddingFrames = Math.max(0, trackFormat.getInteger("encoder-padding"));
            } else {
                paddingFrames = 0;
            }
        } catch (Exception ignored) {
            paddingFrames = 0;
        }
        this.encoderPaddingFrames = paddingFrames;
        // The delay is zeroed in the format given to the codec. framesToSkip, set from
        // encoderDelayFrames below, does the trimming in writePcm instead.
        trackFormat.setInteger("encoder-delay", 0);
        MediaCodec decoder = MediaCodec.createDecoderByType(this.mimeType);
        decoder.configure(trackFormat, null, null, 0);
        decoder.start();
        this.codec = decoder;
        this.inputEos = false;
        this.outputEos = false;
        this.seekStartUs = 0L;
        this.framesToSkip = this.encoderDelayFrames;
        this.basePositionUs = 0L;
        // prepared is set before priming. If priming fails, handleCommand sets it back to false.
        this.prepared = true;
        primeBuffer();
    }

    /**
     * Pumps the decoder until one of three things happens: the native stream is open and holds at
     * least primeFrames buffered frames, output reaches end of stream, or running turns false. The
     * whole loop has a 15-second limit. For example, at 48000 Hz it waits for 48000 buffered
     * frames, which is one second.
     */
    public final void primeBuffer() throws InterruptedException {
        long startNanos = System.nanoTime();
        long deadlineNanos = TimeUnit.SECONDS.toNanos(15L) + startNanos;
        while (this.running) {
            boolean opened = this.streamOpened;
            if (opened && NativeAudioBridge.nativePerformanceBufferedFrames() >= this.primeFrames) {
                break;
            }
            if (this.outputEos) {
                break;
            }
            pumpOnce();
            // The deadline is checked after each pump, so a slow pump can run past it before the
            // throw.
            if (System.nanoTime() > deadlineNanos) {
                throw new IllegalStateException("Timed out priming native audio");
            }
        }
        // After the loop, the stream must be open. It must also hold some PCM unless output has
        // ended, which catches an exit caused by running turning false before anything was
        // decoded.
        boolean opened = this.streamOpened;
        if (!opened) {
            throw new IllegalStateException("Native Oboe stream was not opened");
        }
        if (opened && NativeAudioBridge.nativePerformanceBufferedFrames() <= 0 && !this.outputEos) {
            throw new IllegalStateException("Native audio decoder produced no PCM");
        }
    }

    /**
     * Performs one step that never waits, because both dequeue timeouts are 0. It queues at most
     * one input sample, then handles at most one output event, which is why primeBuffer calls it
     * in a loop.
     */
    public final void pumpOnce() throws InterruptedException {
        MediaExtractor mediaExtractor = this.extractor;
        if (mediaExtractor == null) {
            throw new IllegalStateException("Required value was null.");
        }
        MediaCodec mediaCodec = this.codec;
        if (mediaCodec == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (!this.inputEos) {
            int inputIndex = mediaCodec.dequeueInputBuffer(0L);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                if (inputBuffer == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                inputBuffer.clear();
                int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                if (sampleSize < 0) {
                    // An empty buffer carries the end-of-stream mark once the extractor runs
                    // out of samples.
                    mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    this.inputEos = true;
                } else {
                    // Negative sample times are clamped to 0. The extractor advances only after
                    // the sample has been queued.
                    mediaCodec.queueInputBuffer(inputIndex, 0, sampleSize, Math.max(0L, mediaExtractor.getSampleTime()), 0);
                    mediaExtractor.advance();
                }
            }
        }
        int outputIndex = mediaCodec.dequeueOutputBuffer(this.outputBufferInfo, 0L);
        // Changed output buffers need no action, because buffers are fetched per
        // index with getOutputBuffer.
        if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return;
        }
        // The first output format change opens the native stream with that
        // format.
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat outputFormat = mediaCodec.getOutputFormat();
            int sampleRate = outputFormat.getInteger("sample-rate");
            int channelCount = outputFormat.getInteger("channel-count");
            int encoding = outputFormat.containsKey("pcm-encoding") ? outputFormat.getInteger("pcm-encoding") : AudioFormat.ENCODING_PCM_16BIT;
            if (sampleRate <= 0 || channelCount <= 0) {
                throw new IllegalStateException("Invalid decoded PCM format");
            }
            // Only 16-bit and float PCM are taken. A missing pcm-encoding key
            // means 16-bit.
            if (encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                if (this.streamOpened) {
                    if (sampleRate != this.decoderSampleRate || channelCount != this.decoderChannelCount || encoding != this.pcmEncoding) {
                        throw new IllegalStateException("Decoded PCM format changed after native stream opened");
                    }
                    return;
                }
                // The format is stored before the stream opens so that writePcm sizes frames with
                // it. For example, 48000 Hz gives a capacity of 96000 frames (2 s), bufferFrames
                // of 72000 (1.5 s) and primeFrames of 48000 (1 s).
                this.decoderSampleRate = sampleRate;
                this.decoderChannelCount = channelCount;
                this.pcmEncoding = encoding;
                int capacityFrames = sampleRate * 2;
                this.bufferFrames = (sampleRate * 3) / 2;
                this.primeFrames = sampleRate;
                Map streamInfo = NativeAudioBridge.openPerformanceStream(sampleRate, channelCount, capacityFrames);
                // A missing key or a null value counts as failure here, because only TRUE passes
                // the Objects.equals check.
                if (!Objects.equals(streamInfo.get("streamOpened"), Boolean.TRUE)) {
                    throw new IllegalStateException("Unable to open Oboe performance stream: " + streamInfo.get("openResult"));
                }
                this.streamOpened = true;
                return;
            }
            throw new IllegalStateException("Unsupported decoded PCM encoding " + encoding);
        }
        // INFO_TRY_AGAIN_LATER: nothing is ready yet.
        if (outputIndex < 0) {
            return;
        }
        // The buffer is released in finally, so the codec gets it back even when writePcm throws
        // or is interrupted.
        ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputIndex);
        try {
            MediaCodec.BufferInfo bufferInfo = this.outputBufferInfo;
            if (bufferInfo.size > 0 && outputBuffer != null) {
                writePcm(outputBuffer, bufferInfo);
            }
            // End of stream is passed to the native side only after this buffer's PCM has been
            // written.
            if ((this.outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                this.outputEos = true;
                NativeAudioBridge.nativePerformanceMarkEos();
            }
        } finally {
            mediaCodec.releaseOutputBuffer(outputIndex, false);
        }
    }

    /**
     * Converts buffer bytes to frames, drops leading frames for the encoder delay or the seek
     * trim, and enqueues the rest, retrying while the native queue is full. For example, stereo
     * 16-bit audio uses 4 bytes per frame, so a 4096-byte buffer holds 1024 frames.
     */
    public final void writePcm(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) throws InterruptedException {
        if (!this.streamOpened) {
            throw new IllegalStateException("PCM arrived before Oboe stream opened");
        }
        int bytesPerSample = this.pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        int bytesPerFrame = this.decoderChannelCount * bytesPerSample;
        if (bytesPerFrame <= 0) {
            return;
        }
        int frameCount = bufferInfo.size / bytesPerFrame;
        if (frameCount <= 0) {
            return;
        }
        // The encoder-delay skip can span several buffers: a buffer shorter than framesToSkip is
        // dropped whole, and the remainder carries over to the next one.
        int skipFrames = Math.min(frameCount, this.framesToSkip);
        this.framesToSkip -= skipFrames;
        if (this.seekStartUs > 0) {
            long presentationUs = Math.max(0L, bufferInfo.presentationTimeUs);
            // Drop buffers that end before the seek target, trim the one that spans it
            if (((frameCount * 1000000L) / this.decoderSampleRate) + presentationUs <= this.seekStartUs) {
                return;
            }
            if (presentationUs < this.seekStartUs) {
                skipFrames = Math.max(skipFrames, Math.min(frameCount, (int) (((this.seekStartUs - presentationUs) * this.decoderSampleRate) / 1000000)));
            }
            // The target is cleared only once a buffer reaches it. Buffers dropped above leave the
            // target pending.
            this.seekStartUs = 0L;
        }
        int offset = bufferInfo.offset + (skipFrames * bytesPerFrame);
        int remainingFrames = frameCount - skipFrames;
        while (true) {
            if (remainingFrames <= 0 || !this.running) {
                return;
            }
            int enqueuedFrames = this.pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT ? NativeAudioBridge.nativePerformanceEnqueuePcmFloat(byteBuffer, offset, remainingFrames) : NativeAudioBridge.nativePerformanceEnqueuePcm16(byteBuffer, offset, remainingFrames);
            // A result of 0 or less means the native queue took nothing. The loop sleeps 2 ms and
            // retries, so the call blocks until space frees or running turns false.
            if (enqueuedFrames <= 0) {
                Thread.sleep(2L);
            } else {
                offset += enqueuedFrames * bytesPerFrame;
                remainingFrames -= enqueuedFrames;
            }
        }
    }

    /**
     * Buffered native audio is flushed first so no old audio plays. With SEEK_TO_PREVIOUS_SYNC
     * the extractor may land before the target, and writePcm trims up to
     * the exact position.
     */
    public final void seekTo(long positionUs) throws InterruptedException {
        // Requires an open stream. The end-of-stream flags are cleared after the codec flush so
        // that pumping feeds and drains again.
        if (!this.streamOpened) {
            throw new IllegalStateException("Native Oboe stream is not open");
        }
        NativeAudioBridge.nativePerformanceFlush();
        MediaExtractor mediaExtractor = this.extractor;
        if (mediaExtractor == null) {
            throw new IllegalStateException("Required value was null.");
        }
        MediaCodec mediaCodec = this.codec;
        if (mediaCodec == null) {
            throw new IllegalStateException("Required value was null.");
        }
        mediaExtractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        mediaCodec.flush();
        this.inputEos = false;
        this.outputEos = false;
        this.seekStartUs = positionUs;
        // Only a seek to 0 replays the encoder-delay skip. Any other target is trimmed through
        // seekStartUs.
        this.framesToSkip = positionUs == 0 ? this.encoderDelayFrames : 0;
        // basePositionUs becomes the origin that snapshot adds consumed time to.
        this.basePositionUs = positionUs;
        primeBuffer();
    }

    /**
     * Starts from the native status map and adds the decoder fields. positionUs is basePositionUs
     * plus framesConsumed converted to µs. framesConsumed may be a Long, an Integer, another
     * Number or a numeric String, and anything else counts as 0. For example, a base of 2,000,000
     * µs plus 96000 frames at 48000 Hz gives 4,000,000 µs. While the sample rate is still 0,
     * positionUs is just basePositionUs.
     */
    public final LinkedHashMap<String, Object> snapshot() {
        LinkedHashMap status = new LinkedHashMap(NativeAudioBridge.performanceStatus());
        status.put("prepared", Boolean.valueOf(this.prepared));
        status.put("assetPath", this.assetPath);
        status.put("durationUs", Long.valueOf(this.durationUs));
        status.put("mime", this.mimeType);
        status.put("decoderSampleRate", Integer.valueOf(this.decoderSampleRate));
        status.put("decoderChannelCount", Integer.valueOf(this.decoderChannelCount));
        status.put("pcmEncoding", Integer.valueOf(this.pcmEncoding));
        status.put("basePositionUs", Long.valueOf(this.basePositionUs));
        status.put("encoderDelayFrames", Integer.valueOf(this.encoderDelayFrames));
        status.put("encoderPaddingFrames", Integer.valueOf(this.encoderPaddingFrames));
        status.put("fatalError", this.fatalError);
        Object consumedValue = status.get("framesConsumed");
        Long framesConsumed = consumedValue instanceof Long ? (Long) consumedValue : consumedValue instanceof Integer ? Long.valueOf(((Number) consumedValue).intValue()) : consumedValue instanceof Number ? Long.valueOf(((Number) consumedValue).longValue()) : consumedValue instanceof String ? StringsKt.toLongOrNull((String) consumedValue) : null;
        long consumed = framesConsumed != null ? framesConsumed.longValue() : 0L;
        Long positionUs = null;
        int sampleRate = this.decoderSampleRate;
        if (sampleRate > 0) {
            positionUs = Long.valueOf(this.basePositionUs + ((consumed * 1000000) / sampleRate));
        }
        status.put("positionUs", Long.valueOf(positionUs != null ? positionUs.longValue() : this.basePositionUs));
        return status;
    }

    /**
     * Once stopped, a call returns stopped=true and fatalError without touching the queue.
     * Otherwise it queues a StopCommand and returns its holder's result. The join waits up to 2
     * seconds and returns either way.
     */
    public final Map<String, Object> shutdown() throws InterruptedException {
        if (!this.running) {
            return MapsKt.mapOf(new Pair[]{new Pair("stopped", Boolean.TRUE), new Pair("error", this.fatalError)});
        }
        AudioResultHolder holder = new AudioResultHolder();
        this.commandQueue.put(new StopCommand(holder));
        Object result = AudioResultHolder.await(holder);
        this.decoderThread.join(2000L);
        return (Map) result;
    }

    /**
     * For each of the three command types, every path sets result or error on the holder and
     * counts its latch down exactly once. Any other type throws NoWhenBranchMatchedException, and
     * no holder is answered.
     */
    public final void handleCommand(DecoderCommand command) {
        if (command instanceof PrepareCommand) {
            try {
                // Prepare can be repeated: a decoder that is already prepared just reports a fresh
                // snapshot, with prepared forced to TRUE.
                if (!this.prepared) {
                    preparePlayback();
                }
                AudioResultHolder holder = ((PrepareCommand) command).holder;
                holder.result = MapsKt.plus(snapshot(), new Pair("prepared", Boolean.TRUE));
                holder.latch.countDown();
                return;
            } catch (Throwable error) {
                // On failure, the codec, extractor, descriptor, cached copy and native performance
                // are all torn down, so a later prepare starts from scratch.
                this.prepared = false;
                releaseCodec();
                NativeAudioBridge.stopPerformance();
                AudioResultHolder holder = ((PrepareCommand) command).holder;
                holder.error = error;
                holder.latch.countDown();
                return;
            }
        }
        if (!(command instanceof SeekCommand)) {
            if (!(command instanceof StopCommand)) {
                throw new NoWhenBranchMatchedException();
            }
            try {
                // running turns false first, so later shutdown calls return without queuing.
                this.running = false;
                this.prepared = false;
                releaseCodec();
                LinkedHashMap linkedMap = new LinkedHashMap(NativeAudioBridge.stopPerformance());
                linkedMap.put("stopped", Boolean.TRUE);
                AudioResultHolder holder = ((StopCommand) command).holder;
                holder.result = linkedMap;
                holder.latch.countDown();
                return;
            } catch (Throwable error) {
                AudioResultHolder holder = ((StopCommand) command).holder;
                holder.error = error;
                holder.latch.countDown();
                return;
            }
        }
        try {
            // A seek without a successful prepare reports this error through the holder.
            if (!this.prepared) {
                throw new IllegalStateException("Native audio track is not prepared");
            }
            seekTo(((SeekCommand) command).positionUs);
            AudioResultHolder holder = ((SeekCommand) command).holder;
            holder.result = MapsKt.plus(snapshot(), new Pair("seekPrepared", Boolean.TRUE));
            holder.latch.countDown();
        } catch (Throwable error) {
            AudioResultHolder holder = ((SeekCommand) command).holder;
            holder.error = error;
            holder.latch.countDown();
        }
    }

    /**
     * Each resource is closed in its own try, so one failing close does not skip the rest. The
     * fields are nulled afterwards, so a repeat call finds nothing to close. Resetting
     * streamOpened means the next output format change opens the native stream again.
     */
    public final void releaseCodec() {
        try {
            MediaCodec mediaCodec = this.codec;
            if (mediaCodec != null) {
                mediaCodec.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            MediaCodec mediaCodec = this.codec;
            if (mediaCodec != null) {
                mediaCodec.release();
            }
        } catch (Exception ignored) {
        }
        this.codec = null;
        try {
            MediaExtractor mediaExtractor = this.extractor;
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
        } catch (Exception ignored) {
        }
        this.extractor = null;
        try {
            AssetFileDescriptor assetFileDescriptor = this.assetDescriptor;
            if (assetFileDescriptor != null) {
                assetFileDescriptor.close();
            }
        } catch (Exception ignored) {
        }
        this.assetDescriptor = null;
        File file = this.cachedFile;
        if (file != null) {
            try {
                file.delete();
            } catch (Exception ignored) {
            }
        }
        this.cachedFile = null;
        this.streamOpened = false;
        this.prepared = false;
    }
}
