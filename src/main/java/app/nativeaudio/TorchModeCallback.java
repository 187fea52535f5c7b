/*
 * Torch callback bound to one service object. Each event passes three checks first: that service
 * must not be stopping, must still be the static current instance, and the camera id must equal
 * the tracked torch camera id. The session is read at event time and may be absent.
 */
package app.nativeaudio;

import android.hardware.camera2.CameraManager;

import com.alvivel.carryingfire.AndroidTorchBackgroundService;
import torch.TorchState;

// Forwards torch changes of the tracked camera to the running service's diagnostics session.
public final class TorchModeCallback extends CameraManager.TorchCallback {
   public final AndroidTorchBackgroundService service;

   public TorchModeCallback(AndroidTorchBackgroundService service) {
      this.service = service;
   }

   @Override
   public final void onTorchModeChanged(String cameraId, boolean enabled) {
      // Comparing with the static instance means a callback held by a replaced service writes
      // nothing into the current session.
      if (!service.stopping && AndroidTorchBackgroundService.instance == service && cameraId.equals(TorchState.torchCameraId)) {
         TorchDiagnostics session = AndroidTorchBackgroundService.session;
         if (session != null) {
            session.recordTorch(cameraId, enabled);
         }
      }
   }

   @Override
   public final void onTorchModeUnavailable(String cameraId) {
      if (!service.stopping && AndroidTorchBackgroundService.instance == service && cameraId.equals(TorchState.torchCameraId)) {
         TorchDiagnostics session = AndroidTorchBackgroundService.session;
         if (session != null) {
            // Unavailability is recorded as null rather than false, so it stays distinct from
            // "torch off".
            session.recordTorch(cameraId, null);
         }
      }
   }
}
