// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package G1;

public class k_2 {
    public static void k(Object value) {}
}
