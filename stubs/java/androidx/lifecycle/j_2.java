// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package androidx.lifecycle;

public class j_2 {
    public void a(d_2 event) {}
}
