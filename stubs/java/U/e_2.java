// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package U;

public class e_2 {
    public e_2 q;

    public Object G() { return null; }

    public void L(Object time, int event, c_2 listener) {}

    public void d() {}
}
