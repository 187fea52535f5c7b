// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package U;

public class c_2 {
    public c_2(int kind) {}
}
