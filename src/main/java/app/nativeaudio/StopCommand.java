package app.nativeaudio;

/**
 * Stops the decoder; the holder receives the native stop report.
 */
public final class StopCommand implements DecoderCommand {
   public final AudioResultHolder holder;

   public StopCommand(AudioResultHolder holder) {
      this.holder = holder;
   }
}
