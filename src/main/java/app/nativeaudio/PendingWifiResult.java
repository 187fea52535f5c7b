/*
 * Pairs an SSID with the channel result that answers it, with value equality over both fields.
 */
package app.nativeaudio;

import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;

public final class PendingWifiResult {
    public final String ssid;
    public final MethodChannel.Result result;

    public PendingWifiResult(String ssid, MethodChannel.Result result) {
        this.ssid = ssid;
        this.result = result;
    }

    @Override
    public final String toString() {
        return "PendingWifiResult(ssid=" + this.ssid + ", result=" + this.result + ")";
    }

    @Override
    public final int hashCode() {
        return (this.ssid.hashCode() * 31) + this.result.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingWifiResult)) {
            return false;
        }
        PendingWifiResult pendingWifiResult = (PendingWifiResult) obj;
        // ssid is compared with Objects.equals, so two null SSIDs count as equal. result is
        // dereferenced, so it must not be null.
        return Objects.equals(this.ssid, pendingWifiResult.ssid) && this.result.equals(pendingWifiResult.result);
    }
}
