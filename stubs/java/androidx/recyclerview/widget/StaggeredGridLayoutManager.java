// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package androidx.recyclerview.widget;

public class StaggeredGridLayoutManager {
    public void J() {}
}
