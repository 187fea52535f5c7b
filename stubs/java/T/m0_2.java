// Player-engine stand-in (media3's type under its shrunk name; no engine is rebuilt): called members only.
package T;

public interface m0_2 {
    String getName();

    int d();

    int a(M.q_2 format);

    int j();

    static int z(int formatSupport, int adaptiveSupport, int tunnelingSupport, int hardwareAcceleration) {
        return formatSupport | adaptiveSupport | tunnelingSupport | hardwareAcceleration;
    }
}
