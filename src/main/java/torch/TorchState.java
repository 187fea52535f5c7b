package torch;

/**
 * The camera whose torch the running experiment tracks; null when none.
 */
public final class TorchState {
   public static volatile String torchCameraId;
}
