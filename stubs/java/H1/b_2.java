// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package H1;

public class b_2 {
    public java.util.List v;
    public io.flutter.plugin.platform.i_2 s;
    public io.flutter.plugin.platform.h_2 t;
    public b_2 k;
    public Object b;
}
