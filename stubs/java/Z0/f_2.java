// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package Z0;

public class f_2 {
    public android.animation.ValueAnimator u;
    public int v;
}
