package app.nativeaudio;

/**
 * Result of one network event; IGNORED means the event matched no open request.
 */
public enum WifiBindOutcome {
   CONNECTED,
   BIND_FAILED,
   NETWORK_UNAVAILABLE,
   IGNORED;
}
