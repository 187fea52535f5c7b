// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package H1;

public interface a_2 {
    void b();
}
