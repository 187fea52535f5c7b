// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package L1;

public class b_2 {
    public b_2 b, f;

    public void prefetchDefaultFontManager() {}
}
