/*
 * Holds the SSID, password and channel result of a Wi-Fi request together with the request code of
 * its pending permission request.
 */
package app.nativeaudio;

import io.flutter.plugin.common.MethodChannel;

public final class PendingWifiPermission {
    public final int requestCode;
    public final String ssid;
    public final String password;
    public final MethodChannel.Result result;

    public PendingWifiPermission(int requestCode, String ssid, String password, MethodChannel.Result result) {
        this.requestCode = requestCode;
        this.ssid = ssid;
        this.password = password;
        this.result = result;
    }

    @Override
    public final String toString() {
        return "PendingWifiPermission(requestCode=" + this.requestCode + ", ssid=" + this.ssid + ", password=" + this.password + ", result=" + this.result + ")";
    }

    /**
     * Combines all four fields with the 31 multiplier, in the same order that equals compares
     * them, so equal instances hash alike. ssid, password and result are dereferenced here and in
     * equals, so none of them may be null.
     */
    @Override
    public final int hashCode() {
        return (((((Integer.hashCode(this.requestCode) * 31) + this.ssid.hashCode()) * 31) + this.password.hashCode()) * 31) + this.result.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingWifiPermission)) {
            return false;
        }
        PendingWifiPermission pendingWifiPermission = (PendingWifiPermission) obj;
        return this.requestCode == pendingWifiPermission.requestCode && this.ssid.equals(pendingWifiPermission.ssid) && this.password.equals(pendingWifiPermission.password) && this.result.equals(pendingWifiPermission.result);
    }
}
