package app.nativeaudio;

/**
 * Pairs a nanosecond timestamp with the holder that receives the result.
 */
public final class TimedAudioCallback implements AudioEventListener {
   public final long timestampNanos;
   public final AudioResultHolder recorder;

   public TimedAudioCallback(long timestampNanos, AudioResultHolder recorder) {
      this.timestampNanos = timestampNanos;
      this.recorder = recorder;
   }
}
