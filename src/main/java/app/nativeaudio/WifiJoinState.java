/*
 * Mutable state of the current modern Wi-Fi join, read and written by WifiJoinNetworkCallback. The
 * callback field marks the active request, network and outcome hold its first result, and two
 * actions bind the process and unregister callbacks.
 */
package app.nativeaudio;

import android.net.Network;

public final class WifiJoinState {
   public final NetworkAction unregisterCallback;
   public WifiJoinNetworkCallback callback;
   public Network network;
   public WifiBindOutcome outcome;
   public String ssid;
   public final NetworkAction bindNetwork;

   public WifiJoinState(NetworkAction bindNetwork, NetworkAction unregisterCallback) {
      this.bindNetwork = bindNetwork;
      this.unregisterCallback = unregisterCallback;
   }
}
