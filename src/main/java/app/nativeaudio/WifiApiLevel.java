package app.nativeaudio;

/**
 * Distinguishes the legacy Wi-Fi join path from the modern one.
 */
public enum WifiApiLevel {
   LEGACY,
   MODERN;
}
