// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package androidx.lifecycle;

public class m_2 {
    public j_2 q;
    public int m, l;
    public boolean n, o;
}
