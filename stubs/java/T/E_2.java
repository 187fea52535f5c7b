// Player-engine stand-in (media3's player under its shrunk name; no engine is rebuilt): called members only.
package T;

public class E_2 {
    /** Buffered position in ms. */
    public long m() { return 0; }

    /** Playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
    public int y() { return 1; }

    /** Whether playback goes on when ready. */
    public boolean x() { return false; }
}
