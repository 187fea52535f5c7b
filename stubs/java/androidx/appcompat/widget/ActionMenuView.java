// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package androidx.appcompat.widget;

public class ActionMenuView {
    public i.j_2 D;
}
