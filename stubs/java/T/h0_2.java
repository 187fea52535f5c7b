// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package T;

public class h0_2 {
    public k0_2 a;
    public int d;
    public Object e;

    public void b(boolean processed) {}
}
