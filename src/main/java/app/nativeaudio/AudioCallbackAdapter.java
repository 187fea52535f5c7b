package app.nativeaudio;

/**
 * Holds the holder whose result NativeAudioPrepareTask waits for.
 */
public final class AudioCallbackAdapter implements AudioEventListener {
   public final AudioResultHolder recorder;

   public AudioCallbackAdapter(AudioResultHolder recorder) {
      this.recorder = recorder;
   }
}
