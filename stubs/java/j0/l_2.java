// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package j0;

public class l_2 {
    public void d() {}
}
