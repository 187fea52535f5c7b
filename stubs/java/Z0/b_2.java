// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package Z0;

public class b_2 extends t {
    public java.util.ArrayList e, f, g, h, i, j, k;
    public long c, d;
}
