// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package c0;

public class f_2 {
    public Object a;
    public boolean m;
    public long l;
    public Object n;

    public void a() {}
}
