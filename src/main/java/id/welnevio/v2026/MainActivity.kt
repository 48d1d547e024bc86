/*
 * Runs a full-screen Compose activity that hides the system bars, initializes AppSettings and
 * builds its UI state from the private "WELNEVIO_PREF" SharedPreferences. onStop and onStart measure
 * how long the app stayed in the background, and bump refreshTick when that time is long enough.
 * refreshTick is a key of one LaunchedEffect, so that bump restarts refreshEffect. A second
 * LaunchedEffect runs verifyEffect. Both effects and MainScreen get the remembered state values.
 */
package id.welnevio.v2026

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {

    /**
     * Held by the activity rather than the composition, so an increment from onStart reaches
     * setContent and restarts the effect keyed on it. The number itself is only a counter.
     */
    private val refreshTick     = mutableIntStateOf(0)
    /**
     * Stays 0 until the first onStop, so the first onStart after creation never counts as a
     * return. elapsedRealtime is monotonic, so clock changes do not affect it.
     */
    private var stoppedAt: Long = 0L

    // Setelah user keluar app lalu membuka lagi lebih dari REFRESH_AFTER_MS,
    // refreshTick dinaikkan supaya efek refresh di setContent berjalan ulang.
    override fun onStop() {
        super.onStop()
        stoppedAt = android.os.SystemClock.elapsedRealtime()
    }

    override fun onStart() {
        super.onStart()
        // Example: stopped at 1,000,000 ms and started at 1,400,000 ms gives 400,000, which is
        // more than 300,000, so the tick rises. A gap of exactly 300,000 does not.
        if (stoppedAt != 0L &&
            android.os.SystemClock.elapsedRealtime() - stoppedAt > REFRESH_AFTER_MS
        ) {
            refreshTick.intValue++
        }
    }

    private fun hideSystemBars() {
        // Lets content draw behind the bars. The bars are then hidden, and a swipe shows them only
        // briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        ctrl.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-applied on every focus gain, so the bars are hidden again when the window regains
        // focus.
        if (hasFocus) hideSystemBars()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cutout mode attribute exists only from API 28 (P). Short edges lets content extend
        // into the cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // The attributes must be assigned back, because changing the returned object alone
            // does not update the window.
            window.attributes = lp
        }

        hideSystemBars()
        AppSettings.init(this)

        // Hanya saat activity dibuat baru, bukan saat dipulihkan dari
        // state yang tersimpan.
        if (savedInstanceState == null) {
            AppSettings.setResumePending(true)
        }

        setContent {
            val ctx = LocalContext.current
            // Kept in remember so the preferences lookup is not repeated on every recomposition.
            val sp  = remember {
                ctx.getSharedPreferences("WELNEVIO_PREF", Context.MODE_PRIVATE)
            }

            var savedDecryptedJson by remember {
                // Read once at first composition. A missing key yields an empty string.
                mutableStateOf(sp.getString("DECRYPTED_PLAYLIST", "") ?: "")
            }
            // Only this flag uses rememberSaveable, so it survives configuration changes. The
            // other values are rebuilt from prefs or their defaults.
            var verified   by rememberSaveable { mutableStateOf(false) }
            var checkError: String? by remember { mutableStateOf(null) }
            var retryKey by remember { mutableIntStateOf(0) }
            var lastFailedCode by remember {
                // Null when no failed code has been stored.
                mutableStateOf(sp.getString("LAST_FAILED_CODE", null))
            }
            var showInfo by remember { mutableStateOf(false) }

            // Restarts only when blankness flips or retryKey changes. A new non-blank JSON
            // replacing an old one does not restart it. The arguments are the values at launch
            // time.
            LaunchedEffect(savedDecryptedJson.isBlank(), retryKey) {
                verifyEffect(sp, ctx, savedDecryptedJson,
                    verified, checkError, lastFailedCode)
            }

            // Dijalankan ulang setiap refreshTick berubah (lihat onStart).
            LaunchedEffect(refreshTick.intValue) {
                // Also runs once at first composition with tick 0.
                refreshEffect(this@MainActivity, sp, ctx,
                    verified, savedDecryptedJson,
                    lastFailedCode, checkError)
            }

            MaterialTheme {
                PngBackground {
                    Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent) {
                        MainScreen(
                            sp = sp,
                            showInfo = showInfo,
                            savedDecryptedJson = savedDecryptedJson,
                            verified = verified,
                            ctx = ctx,
                            activity = this@MainActivity,
                            lastFailedCode = lastFailedCode,
                            checkError = checkError,
                            retryKey = retryKey
                        )
                    }
                }
            }
        }
    }

    private companion object {
        // Threshold: berapa lama user harus keluar app sebelum data dianggap
        // perlu di-refresh saat kembali (5 menit).
        const val REFRESH_AFTER_MS = 5L * 60L * 1000L
    }
}
