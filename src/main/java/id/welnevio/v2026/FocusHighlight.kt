/*
 * Draws a red focus indicator on any composable: while it is focused, a translucent tint and a
 * rounded outline are painted over its content. `composed` gives each call site its own remembered
 * focus flag. `onFocusChanged` writes that flag, and the draw block reads it after drawing the
 * content, so the highlight always sits on top.
 */
package id.welnevio.v2026

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Warna merah untuk sorotan fokus.
 */
val FocusRed = Color(0xFFFF1744)

/**
 * Outline merah + tint tipis transparan untuk item yang sedang fokus.
 * Mengikuti bentuk item via [cornerRadius] agar outline tidak bocor /
 * menutupi ujung.
 */
fun Modifier.focusHighlight(
    cornerRadius: Dp = 10.dp,
    strokeWidth: Dp = 3.dp
): Modifier = composed {
    // Because this flag is Compose state read inside the draw block, a focus change triggers a
    // redraw.
    var focused by remember { mutableStateOf(false) }
    Modifier
        .onFocusChanged { focused = it.isFocused }
        .drawWithContent {
            // The content is drawn first so that the tint and outline cover it instead of being
            // hidden beneath it.
            drawContent() // gambar konten normal dulu
            // When the item is not focused, only the content is drawn.
            if (focused) {
                val r = cornerRadius.toPx()
                // A stroke is centered on its path, so the outline is inset by half its width and
                // shrunk by the full width to keep it inside the bounds. For example, 3dp at
                // density 2 gives sw = 6px, topLeft (3,3) and width minus 6.
                val sw = strokeWidth.toPx()
                // Tint tipis transparan di atas konten
                drawRoundRect(
                    color = FocusRed.copy(alpha = 0.3f),
                    cornerRadius = CornerRadius(r)
                )
                // Outline merah di tepi luar (inset setengah stroke, biar tak bocor)
                drawRoundRect(
                    color = FocusRed,
                    topLeft = Offset(sw / 2, sw / 2),
                    size = Size(size.width - sw, size.height - sw),
                    cornerRadius = CornerRadius(r),
                    style = Stroke(width = sw)
                )
            }
        }
}
