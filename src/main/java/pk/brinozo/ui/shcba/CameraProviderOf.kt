/*
 * Blocks the calling thread until the CameraX provider future resolves, then returns the provider.
 */
package pk.brinozo.ui.shcba

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider

internal fun cameraProviderOf(context: Context): ProcessCameraProvider =
    ProcessCameraProvider.getInstance(context).get()
