// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package V;

public class N_2 {
    public boolean a1;
}
