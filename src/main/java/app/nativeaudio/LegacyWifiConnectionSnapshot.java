/*
 * Immutable record of the connection that WifiNetworkRestorer re-enables, holding a nullable
 * network id and a nullable SSID. Equality is null-aware on both fields, so two snapshots with
 * both fields null are equal.
 */
package app.nativeaudio;

import kotlin.jvm.internal.Intrinsics;

public final class LegacyWifiConnectionSnapshot {
   /**
    * When this is null, restore skips re-enabling the earlier network.
    */
   public final Integer networkId;
   public final String ssid;

   public LegacyWifiConnectionSnapshot(Integer networkId, String ssid) {
      this.networkId = networkId;
      this.ssid = ssid;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LegacyWifiConnectionSnapshot)) {
         return false;
      } else {
         LegacyWifiConnectionSnapshot snapshot = (LegacyWifiConnectionSnapshot) other;
         if (!Intrinsics.areEqual(this.networkId, snapshot.networkId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.ssid, snapshot.ssid)) {
            return false;
         } else {
            return true;
         }
      }
   }

   @Override
   public final int hashCode() {
      Integer networkId = this.networkId;
      // Null fields hash as 0. For example, id 5 with a null SSID gives 5*31+0 = 155, and a
      // snapshot with both fields null hashes to 0.
      int idHash = networkId == null ? 0 : networkId.hashCode();
      String ssid = this.ssid;
      int ssidHash = ssid != null ? ssid.hashCode() : 0;
      return idHash * 31 + ssidHash;
   }

   @Override
   public final String toString() {
      return "LegacyWifiConnectionSnapshot(networkId=" + this.networkId + ", ssid=" + this.ssid + ")";
   }
}
