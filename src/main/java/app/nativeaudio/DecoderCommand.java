package app.nativeaudio;

/**
 * A command for NativeAudioDecoder's queue: prepare (PrepareCommand), seek (SeekCommand) or stop
 * (StopCommand).
 */
public interface DecoderCommand {
}
