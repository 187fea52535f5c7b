// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package androidx.lifecycle;

public enum d_2 {
    ON_PAUSE,
    ON_STOP
}
