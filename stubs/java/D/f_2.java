// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package D;

public class f_2 {
    public i.C_2 c;
    public a_2 a;
    public boolean o, m, n;
    public android.widget.ListView q;

    public boolean e() { return false; }
}
