// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package l0;

public class e_2 {
    public int k;
    public e_2 c;

    public void a() {}
}
