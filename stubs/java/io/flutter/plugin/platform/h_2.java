// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package io.flutter.plugin.platform;

public class h_2 {
    public android.util.SparseArray r;
    public h_2 y;

    public void n(int id) {}
}
