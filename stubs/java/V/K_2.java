// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package V;

public class K_2 {
    public long k0;
    public K_2 s;
    public Object m;
}
