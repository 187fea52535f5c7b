package app.nativeaudio;

/**
 * A command for NativeAudioDecoder's queue: prepare (AudioCallbackAdapter), seek
 * (TimedAudioCallback) or stop (StopCommand).
 */
public interface AudioEventListener {
}
