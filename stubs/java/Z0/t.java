// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package Z0;

public class t {
}
