// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package i;

public class j_2 {
    public void j() {}
}
