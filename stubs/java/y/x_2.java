// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package y;

public class x_2 {
    public static java.lang.reflect.Field a;
}
