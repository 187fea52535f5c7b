package app.nativeaudio;

/**
 * Outcome of a start request, as carried by WifiJoinStartResult.
 */
public enum StartOutcome {
   STARTED,
   ALREADY_ACTIVE,
   FAILED;
}
