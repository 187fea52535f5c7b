/*
 * Hands back one of two values depending on kind: 0 gives whether this service is the live,
 * non-stopping instance; any other kind gives its CameraManager.
 */
package app.nativeaudio

import android.content.Context
import android.hardware.camera2.CameraManager
import com.alvivel.carryingfire.AndroidTorchBackgroundService

class ServiceSupplier(
    val service: AndroidTorchBackgroundService,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any =
        when (kind) {
            0 -> !service.stopping &&
                AndroidTorchBackgroundService.instance === service
            else ->
                service.getSystemService(Context.CAMERA_SERVICE)
                    as CameraManager
        }
}
