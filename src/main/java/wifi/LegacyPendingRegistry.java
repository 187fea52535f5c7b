package wifi;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.nativeaudio.LegacyWifiConnectionSnapshot;
import app.nativeaudio.PendingWifiResult;

/**
 * Holds one join's waiter in m, and reads the current connection through wifiManager.
 */
public final class LegacyPendingRegistry {
   public final int kind;
   public final Object wifiManager;
   public Object m;

   public LegacyPendingRegistry(int kind, Object wifiManager) {
      this.kind = kind;
      this.wifiManager = wifiManager;
   }

   /**
    * Returns and clears the waiter when it waits for ssid; otherwise returns null.
    */
   public final PendingWifiResult takePending(String ssid) {
      PendingWifiResult pending = (PendingWifiResult) this.m;
      if (pending == null || !pending.ssid.equals(ssid)) {
         return null;
      }
      this.m = null;
      return pending;
   }

   public final PendingWifiResult finish(String ssid) {
      return takePending(ssid);
   }

   /**
    * The current connection: its network id (null when none) and its SSID without quotes.
    */
   public final LegacyWifiConnectionSnapshot c() {
      WifiInfo info = ((WifiManager) this.wifiManager).getConnectionInfo();
      if (info == null || info.getNetworkId() < 0) {
         return new LegacyWifiConnectionSnapshot(null, null);
      }
      String ssid = info.getSSID();
      return new LegacyWifiConnectionSnapshot(info.getNetworkId(), ssid == null ? null : ssid.replace("\"", ""));
   }
}
