// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package T;

public class m_2 extends Exception {
}
