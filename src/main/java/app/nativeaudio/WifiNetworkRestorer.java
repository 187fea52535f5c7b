/*
 * Holds what a legacy Wi-Fi join changed and puts it back in restore: the earlier connection, each
 * saved network's enabled flag, the joined network id and whether that network should be removed.
 * restore copies the fields into locals first and resets them all in finally. A second call
 * without new state therefore only reconnects. Each WifiManager call catches SecurityException on
 * its own, so one refused call does not stop the others.
 */
package app.nativeaudio;

import android.net.wifi.WifiManager;

import app.registry.PendingRegistry;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class WifiNetworkRestorer {
   public final PendingRegistry registry;
   public LegacyWifiConnectionSnapshot snapshot;
   public List<LegacyWifiConfiguredNetwork> networks;
   public boolean restoring;
   public Integer networkId;
   public String ssid;
   public boolean removeConfigured;

   public WifiNetworkRestorer(PendingRegistry registry) {
      this.registry = registry;
      // The list starts empty so restore can iterate it without a null check.
      this.networks = CollectionsKt.emptyList();
   }

   // Puts the saved Wi-Fi configuration back and always clears the join state afterwards.
   public final void restore() {
      WifiManager wifiManager = this.registry.wifiManager;
      LegacyWifiConnectionSnapshot snapshot = this.snapshot;
      List<LegacyWifiConfiguredNetwork> networks = this.networks;
      Integer networkId = this.networkId;
      try {
         if (snapshot != null && snapshot.networkId != null) {
            int snapshotId = snapshot.networkId;
            // The earlier network is re-enabled with others disabled only when it differs from the
            // joined one. For example, snapshot 3 with joined 7 calls enableNetwork(3, true),
            // while 7 and 7 skip the call.
            if (networkId == null || snapshotId != networkId.intValue()) {
               try {
                  wifiManager.enableNetwork(snapshotId, true);
               } catch (SecurityException ignored) {
               }
            }
         }

         Iterator<LegacyWifiConfiguredNetwork> iterator = networks.iterator();
         while (iterator.hasNext()) {
            LegacyWifiConfiguredNetwork network = iterator.next();
            boolean enabled = network.enabled;
            int id = network.networkId;
            try {
               // After that step disabled the others, every saved network is set back to its
               // recorded flag: enabled ones without disabling others, the rest disabled.
               if (enabled) {
                  wifiManager.enableNetwork(id, false);
                  continue;
               }
               wifiManager.disableNetwork(id);
            } catch (SecurityException ignored) {
            }
         }

         // The joined network is removed only when the flag is set and an id was recorded.
         if (this.removeConfigured && networkId != null) {
            try {
               wifiManager.removeNetwork(networkId);
            } catch (SecurityException ignored) {
            }
         }

         try {
            // Reconnect runs last, after the saved flags are back in place.
            wifiManager.reconnect();
         } catch (SecurityException ignored) {
         }
      } finally {
         // The finally block clears the state even when an exception other than SecurityException
         // escapes.
         this.restoring = false;
         this.snapshot = null;
         this.networks = CollectionsKt.emptyList();
         this.networkId = null;
         this.ssid = null;
         this.removeConfigured = false;
      }
   }
}
