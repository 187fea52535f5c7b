/*
 * Names the three states a legacy Wi-Fi join can be in.
 */
package app.nativeaudio;

public enum LegacyJoinState {
   WAITING,
   CONNECTED,
   INACTIVE;
}
