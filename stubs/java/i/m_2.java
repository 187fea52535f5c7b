// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package i;

public class m_2 {
    public Object m;
}
