// Player-engine stand-in (media3's type under its shrunk name; no engine is rebuilt): called members only.
package U;

public class l_2 {
}
