// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package Q1;

public class m_2 {
    public void K() {}
}
