/*
 * Draws a full-screen splash with a circular progress indicator and a percentage, all driven by
 * one Animatable whose target depends on loginDone. It also provides a background helper that
 * decodes a drawable off the main thread at reduced size. SplashScreen restarts its effect
 * whenever loginDone changes. The null and true modes run to 100% and then call the callback. The
 * false mode stops at 90% and waits for a recomposition with true. PngBackground shows the base
 * color until rememberScaledImage produces a bitmap, then draws it beneath its content.
 */
package id.welnevio.v2026

import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ============================================================
//  Splash dengan progress melingkar.
//  • loginDone = null  : animasi durationMs (default 5 detik) lalu tutup.
//  • loginDone = false : animasi berjalan s/d ±90% (menunggu login).
//  • loginDone = true  : loncat ke 100% sebentar lalu panggil onProgressFinished.
//  • onProgressFinished : callback saat progress siap menutup splash (default no-op).
// ============================================================
const val SPLASH_DURATION_MS = 5000
/**
 * Duration of the closing run from the current progress up to 100% once loginDone becomes true.
 */
private const val SPLASH_FINISH_MS = 400
private val DarkBase = Color(0xFF101015)
private val SpinnerBlue = Color(0xFF2196F3)

@Composable
fun SplashScreen(
    message: String = "Verifikasi Kode Login...",
    durationMs: Int = SPLASH_DURATION_MS,
    loginDone: Boolean? = null, // null = animasi sendiri selama durationMs lalu tutup
    onProgressFinished: () -> Unit = {}
) {
    // animasi terpusat di sini → satu progress utama (mulai dari 0%)
    val anim = remember { Animatable(0f) }
    // The effect is keyed only on loginDone, so it would otherwise keep calling the lambda
    // captured when it started. This makes it call the latest one passed in.
    val finished by rememberUpdatedState(onProgressFinished)

    // Changing loginDone cancels the running animation and starts the new branch from the current
    // value. For example, if loginDone is false and progress is at 0.6 when it turns true, the bar
    // animates from 0.6 to 1 in 400 ms.
    LaunchedEffect(loginDone) {
        when (loginDone) {
            null -> {
                // mode self-driven: jalankan persis durationMs, lalu tutup splash
                anim.snapTo(0f)
                anim.animateTo(1f, tween(durationMs, easing = LinearEasing))
                // This runs only if the animation completes. If loginDone changes first, the
                // coroutine is cancelled and this call is skipped.
                finished()
            }
            // There is no snapTo here, so progress continues from wherever the false branch left
            // it. If true is the very first value, the bar runs from 0 to 1 in 400 ms.
            true -> {
                // login sukses: loncat ke 100% sebentar, lalu tutup splash
                anim.animateTo(1f, tween(SPLASH_FINISH_MS, easing = LinearEasing))
                finished()
            }
            false -> {
                // login belum selesai: progress berjalan s/d ±90% (tidak di 100%)
                anim.snapTo(0f)
                // This branch never calls finished, so the splash holds at 90% until loginDone
                // changes. With the default 5000 ms, 90% is reached after 5 s.
                anim.animateTo(0.90f, tween(durationMs, easing = LinearEasing))
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(DarkBase)) {
        Image(
            painter = painterResource(id = R.drawable.splash),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )
        // The overlay is transparent down to 55% of the height, then darkens toward the bottom,
        // behind the spinner and message.
        Box(
            modifier = Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0.55f to Color.Transparent,
                    1.0f to Color(0xCC000000)
                )
            )
        )

        Column(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Spinner dgn persentase di tengahnya ──
            Box(contentAlignment = Alignment.Center) {
                // The progress lambda reads anim.value at draw time, so the ring follows the
                // animation frame by frame.
                CircularProgressIndicator(
                    progress = { anim.value },
                    modifier = Modifier.size(64.dp),
                    color = SpinnerBlue,
                    strokeWidth = 4.dp,
                    trackColor = Color.White.copy(alpha = 0.25f)
                )
                // Reading anim.value here recomposes this text on every frame. toInt truncates, so
                // 0.899 shows as 89%, and false mode tops out at 90%.
                Text(
                    text = "${(anim.value * 100).toInt()}%",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = message,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

// ============================================================
//  LATAR PNG — bg_glass.png di-downscale (sampling) supaya ringan.
//  Warna DarkBase tampil selama gambar belum selesai dimuat.
// ============================================================
@Composable
fun PngBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // The bitmap is null until decoding finishes. The second argument is the smallest width the
    // sampled image may shrink to.
    val bg = rememberScaledImage(R.drawable.bg_glass, 1280)
    Box(modifier = modifier.fillMaxSize().background(DarkBase)) {
        if (bg != null) {
            Image(
                bitmap = bg,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
        // content is drawn after the image, so it sits on top of it.
        content()
    }
}

@Composable
private fun rememberScaledImage(resId: Int, maxWidthPx: Int): ImageBitmap? {
    val resources = LocalContext.current.resources
    // Keyed on resId and maxWidthPx, so a change to either restarts the decode. The value stays
    // null meanwhile.
    return produceState<ImageBitmap?>(initialValue = null, resId, maxWidthPx) {
        value = withContext(Dispatchers.IO) {
            try {
                // The first pass reads only the dimensions into opts and allocates no pixels.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeResource(resources, resId, opts)
                // inSampleSize pangkat dua terbesar yang lebar hasilnya masih >= maxWidthPx
                var sample = 1
                // Example: with outWidth 3000 and maxWidthPx 1280, 3000/2 = 1500 ≥ 1280 gives
                // sample 2. Then 3000/4 = 750 < 1280 stops the loop, so the decode is 1500 px
                // wide. Any width below 2×maxWidthPx keeps sample 1.
                while (opts.outWidth / (sample * 2) >= maxWidthPx) sample *= 2
                val opts2 = BitmapFactory.Options().apply {
                    inSampleSize = sample
                    // This skips density scaling, so the width produced by the sample is not
                    // further multiplied by the screen density ratio.
                    inScaled = false
                }
                BitmapFactory.decodeResource(resources, resId, opts2)?.asImageBitmap()
            } catch (_: Throwable) {
                null
            }
        }
    }.value
}
