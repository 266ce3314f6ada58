/*
 * Loads the OpenCV native library once per process, using double-checked locking on a volatile
 * flag.
 */
package pk.brinozo.face

internal object OpenCvBootstrap {
    @Volatile private var loaded = false

    fun ensureLoaded() {
        if (loaded) return
        synchronized(this) {
            if (!loaded) {
                System.loadLibrary("opencv_java5")
                loaded = true
            }
        }
    }
}
