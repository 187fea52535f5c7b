package app.nativeaudio;

import android.net.Network;

/**
 * The callback field identifies the current request, and outcome is set only on a successful bind.
 */
public final class WifiJoinState {
   public final NetworkAction releaser;
   public WifiJoinNetworkCallback callback;
   public Network network;
   public WifiBindOutcome outcome;
   public String ssid;
   public final NetworkAction validator;

   public WifiJoinState(NetworkAction validator, NetworkAction releaser) {
      this.validator = validator;
      this.releaser = releaser;
   }
}
