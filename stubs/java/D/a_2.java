// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package D;

public class a_2 {
    public long e, f, g, i;
    public float h, d;

    public float a(long time) { return 0f; }
}
