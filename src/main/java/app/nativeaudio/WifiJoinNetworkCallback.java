/*
 * Network callback for one modern Wi-Fi join of a given SSID, working on the activity's shared
 * WifiJoinState and its pending-result registry. An event acts only while this object is the
 * state's current callback and no outcome or network is recorded yet. The first onAvailable binds
 * the network and reports "connected", or unregisters this callback and reports "failed" if
 * binding fails. onUnavailable unregisters and reports failure, and onLost unbinds only the
 * network it bound.
 */
package app.nativeaudio;

import android.net.ConnectivityManager;
import android.net.Network;

import app.registry.PendingRegistry;
import app.wifi.JoinResultKt;
import com.alvivel.carryingfire.MainActivity;

public final class WifiJoinNetworkCallback extends ConnectivityManager.NetworkCallback {
   public final MainActivity activity;
   public final String ssid;

   public WifiJoinNetworkCallback(MainActivity activity, String ssid) {
      this.activity = activity;
      this.ssid = ssid;
   }

   @Override
   public final void onAvailable(Network network) {
      PendingRegistry registry = activity.modernPending;
      WifiJoinState state = activity.modernState();
      WifiBindOutcome outcome;
      // Only the first answer for the current request binds the process to the network.
      if (state.callback == this && state.outcome == null && state.network == null) {
         // The bind action returns a Boolean; false means the process could not be bound to this
         // network.
         if (!(Boolean) state.bindNetwork.invoke(network)) {
            // Unregistering and nulling the fields resets the state, and the null callback makes
            // any later event from this object IGNORED.
            state.unregisterCallback.invoke(this);
            state.callback = null;
            state.network = null;
            state.outcome = null;
            outcome = WifiBindOutcome.BIND_FAILED;
         } else {
            // Recording both the network and the CONNECTED outcome makes repeated onAvailable
            // calls IGNORED.
            state.network = network;
            outcome = WifiBindOutcome.CONNECTED;
            state.outcome = outcome;
         }
      } else {
         outcome = WifiBindOutcome.IGNORED;
      }
      switch (outcome) {
         case CONNECTED: {
            // A null pending entry means nobody is waiting for this SSID, so the result is
            // dropped.
            PendingWifiResult pending = registry.takePending(ssid);
            if (pending != null) {
               pending.result.success(JoinResultKt.joinResult("connected", ssid, null));
            }
            break;
         }
         case BIND_FAILED: {
            PendingWifiResult pending = registry.takePending(ssid);
            if (pending != null) {
               pending.result.success(JoinResultKt.joinResult("failed", ssid, "Failed to bind process to Wi-Fi"));
            }
            break;
         }
         // IGNORED events send no reply.
         default:
            break;
      }
   }

   @Override
   public final void onLost(Network network) {
      WifiJoinState state = this.activity.modernState();
      // The network is matched by reference, so losing some other network leaves the binding
      // alone.
      if (state.callback == this && state.network == network) {
         // The bind action is called with null and the network is forgotten, while callback and
         // outcome stay set, so later events are still ignored.
         state.bindNetwork.invoke(null);
         state.network = null;
      }
   }

   @Override
   public final void onUnavailable() {
      WifiJoinState state = activity.modernState();
      WifiBindOutcome outcome;
      // Failure is reported only before any network was bound or any outcome recorded.
      if (state.callback == this && state.outcome == null && state.network == null) {
         state.unregisterCallback.invoke(this);
         state.callback = null;
         state.network = null;
         state.outcome = null;
         outcome = WifiBindOutcome.NETWORK_UNAVAILABLE;
      } else {
         outcome = WifiBindOutcome.IGNORED;
      }
      switch (outcome) {
         case NETWORK_UNAVAILABLE: {
            PendingRegistry registry = activity.modernPending;
            PendingWifiResult pending = registry.takePending(ssid);
            if (pending != null) {
               pending.result.success(JoinResultKt.joinResult("failed", ssid, "Network unavailable or join timed out"));
            }
            break;
         }
         default:
            break;
      }
   }
}
