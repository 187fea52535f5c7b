// Stand-in for a shrunk library internal that only unreachable merged code touches; touched members only.
package i;

public class C_2 extends android.view.View {
    public Object x;

    public C_2(android.content.Context context) { super(context); }

    @Override
    public void drawableStateChanged() { super.drawableStateChanged(); }
}
