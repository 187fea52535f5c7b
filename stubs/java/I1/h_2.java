// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package I1;

public class h_2 {
    public java.util.concurrent.Executor a;
    public java.util.concurrent.ConcurrentLinkedQueue b;
    public java.util.concurrent.atomic.AtomicBoolean c;
}
