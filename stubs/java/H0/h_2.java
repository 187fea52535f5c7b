// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package H0;

public class h_2 {
}
