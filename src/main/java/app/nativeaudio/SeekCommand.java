package app.nativeaudio;

/**
 * Pairs a seek position in µs with the holder that receives the result.
 */
public final class SeekCommand implements DecoderCommand {
   public final long positionUs;
   public final AudioResultHolder holder;

   public SeekCommand(long positionUs, AudioResultHolder holder) {
      this.positionUs = positionUs;
      this.holder = holder;
   }
}
