package app.registry;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.nativeaudio.LegacyWifiConnectionSnapshot;
import app.nativeaudio.PendingWifiResult;

/**
 * Holds one join's waiter in pending, and reads the current connection through wifiManager.
 */
public final class PendingRegistry {
   public final WifiManager wifiManager;
   public PendingWifiResult pending;

   public PendingRegistry(WifiManager wifiManager) {
      this.wifiManager = wifiManager;
   }

   /**
    * Returns and clears the waiter when it waits for ssid; otherwise returns null.
    */
   public final PendingWifiResult takePending(String ssid) {
      PendingWifiResult pending = this.pending;
      if (pending == null || !pending.ssid.equals(ssid)) {
         return null;
      }
      this.pending = null;
      return pending;
   }

   /**
    * The current connection: its network id (null when none) and its SSID without quotes.
    */
   public final LegacyWifiConnectionSnapshot currentConnection() {
      WifiInfo info = this.wifiManager.getConnectionInfo();
      if (info == null || info.getNetworkId() < 0) {
         return new LegacyWifiConnectionSnapshot(null, null);
      }
      String ssid = info.getSSID();
      return new LegacyWifiConnectionSnapshot(info.getNetworkId(), ssid == null ? null : ssid.replace("\"", ""));
   }
}
