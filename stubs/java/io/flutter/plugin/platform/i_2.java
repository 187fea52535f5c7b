// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package io.flutter.plugin.platform;

public class i_2 {
    public android.util.SparseArray v;
    public i_2 F;

    public void d(boolean value) {}

    public void n(int id) {}
}
