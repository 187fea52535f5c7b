// Player-engine stand-in (media3's assertions and log under their shrunk name): called members only.
package P;

public class a_2 {
    public static void h(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    public static void m(String tag, String message, Throwable error) {}
}
