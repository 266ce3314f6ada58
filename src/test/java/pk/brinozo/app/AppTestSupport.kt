package pk.brinozo.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The application the view model runs on, and a new view model on it (the mock behind the factory). */
internal fun app(): Application = ApplicationProvider.getApplicationContext<Application>()

internal fun newViewModel(): ShcbaAppViewModel = ShcbaAppViewModel(app()).also { settle() }

/** Runs the main looper, moving the clock on past the mock's delays. */
internal fun settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}

internal fun ShcbaAppViewModel.now(): ShcbaAppState = state.value

internal fun selfieFile(name: String = "selfie.jpg"): File =
    File(app().cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }
