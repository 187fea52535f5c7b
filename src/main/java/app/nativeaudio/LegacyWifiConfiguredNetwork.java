/*
 * Immutable record of one saved Wi-Fi configuration: its network id, its SSID and whether it was
 * enabled. Two instances are equal only when all three fields match, and the hash is built from
 * the same fields in the same order.
 */
package app.nativeaudio;

import kotlin.jvm.internal.Intrinsics;

public final class LegacyWifiConfiguredNetwork {
   /**
    * WifiNetworkRestorer re-enables entries with this flag set and disables the others.
    */
   public final boolean enabled;
   public final int networkId;
   public final String ssid;

   public LegacyWifiConfiguredNetwork(int networkId, String ssid, boolean enabled) {
      this.networkId = networkId;
      this.ssid = ssid;
      this.enabled = enabled;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LegacyWifiConfiguredNetwork)) {
         return false;
      } else {
         LegacyWifiConfiguredNetwork network = (LegacyWifiConfiguredNetwork) other;
         if (this.networkId != network.networkId) {
            return false;
         } else if (!Intrinsics.areEqual(this.ssid, network.ssid)) {
            return false;
         } else {
            return this.enabled == network.enabled;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Fields are combined with a 31 multiplier. For example, id 1, SSID "a" (hash 97) and
      // enabled false (hash 1237) give (1*31+97)*31+1237 = 5205.
      return (Integer.hashCode(this.networkId) * 31 + this.ssid.hashCode()) * 31 + Boolean.hashCode(this.enabled);
   }

   @Override
   public final String toString() {
      return "LegacyWifiConfiguredNetwork(networkId=" + this.networkId + ", ssid=" + this.ssid + ", enabled=" + this.enabled + ")";
   }
}
