/*
 * Asks the decoder to prepare; the holder receives its result or error.
 */
package app.nativeaudio;

public final class PrepareCommand implements DecoderCommand {
   public final AudioResultHolder holder;

   public PrepareCommand(AudioResultHolder holder) {
      this.holder = holder;
   }
}
