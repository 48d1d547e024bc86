/*
 * Builds the app's frosted-glass look from Compose modifiers and composables. glass, glassCard and
 * glassDialog each clip to a shape, paint one or more fills and finish with a 1dp white gradient
 * outline. glassBackdrop paints the dark canvas with soft radial orbs that those surfaces sit on,
 * and GlassBackground wraps content in a full-size box carrying it. GlassButton and
 * GlassBarIconButton combine a glass or accent fill with focusHighlight, and ImmersiveDialog is
 * called inside dialog content to hide the system bars of that dialog's window.
 */
package id.welnevio.v2026

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Modifier that renders a frosted "liquid glass" surface.
 *
 * @param shape Clip shape.
 * @param strength Multiplier for the alpha of the tint fill gradient.
 * @param tint Hue of the fill gradient.
 * @param base Underlying solid fill drawn beneath the tint gradient.
 * @param borderStrength Multiplier for the alpha of the outline sheen.
 */
fun Modifier.glass(
    shape: Shape = RoundedCornerShape(14.dp),
    strength: Float = 1f,
    tint: Color = Color.White,
    base: Color = Glass.PanelBase.copy(alpha = 0.38f),
    borderStrength: Float = 1f,
): Modifier {
    // Alphas are clamped because strength and borderStrength are unbounded multipliers; strength 6
    // gives 0.20 * 6 = 1.2 for the top fill, which becomes 1.
    fun clampAlpha(v: Float) = v.coerceIn(0f, 1f)
    // The tint fades along the gradient: at strength 1 the alphas are 0.20 and 0.06, and
    // GlassButton's 1.3 gives 0.26 and 0.078.
    val fillTop = tint.copy(alpha = clampAlpha(0.20f * strength))
    val fillBot = tint.copy(alpha = clampAlpha(0.06f * strength))
    // The outline runs bright, dim, then medium, so the edge looks like a sheen rather than a flat
    // line.
    val stroke = Brush.linearGradient(
        listOf(
            Color.White.copy(alpha = clampAlpha(0.55f * borderStrength)),
            Color.White.copy(alpha = clampAlpha(0.10f * borderStrength)),
            Color.White.copy(alpha = clampAlpha(0.28f * borderStrength)),
        ),
    )
    // Clipping comes first so the fills and content stay inside the shape; the base is painted
    // before the tint gradient so the tint overlays it, and the border is drawn last on top of
    // both.
    return this
        .clip(shape)
        .background(base, shape)
        .background(
            Brush.linearGradient(listOf(fillTop, fillBot)),
            shape,
        )
        .border(1.dp, stroke, shape)
}

/**
 * Glass surface for cards; uses a brighter gradient when [selected].
 */
fun Modifier.glassCard(
    shape: Shape = RoundedCornerShape(12.dp),
    selected: Boolean = false,
    alpha: Float = 0.85f,
): Modifier {
    // selected swaps both gradient stops for a brighter pair, so a selected card stands out even
    // at the same alpha.
    val startColor = if (selected) Glass.AccentStrong else Color(0xFF22346F)
    val endColor = Color(if (selected) 0xFF1E3FA0 else 0xFF0E1838)
    // The alpha argument replaces each stop's full alpha, so the default 0.85 lets 15% of whatever
    // lies behind the card show through.
    val fill = Brush.linearGradient(
        listOf(startColor, endColor).map { it.copy(alpha = alpha) },
    )
    val stroke = Brush.linearGradient(
        listOf(
            Color.White.copy(alpha = 0.55f),
            Color.White.copy(alpha = 0.10f),
            Color.White.copy(alpha = 0.28f),
        ),
    )
    return this
        .clip(shape)
        .background(fill, shape)
        .border(1.dp, stroke, shape)
}

/**
 * Glass surface for dialogs and menus, with its own opaque gradient fill.
 */
fun Modifier.glassDialog(shape: Shape = RoundedCornerShape(20.dp)): Modifier {
    // All stops are fully opaque, unlike glass, so nothing behind a dialog or menu shows through
    // it.
    val fill = Brush.linearGradient(
        listOf(
            Color(0xFF1A2E6B),
            Color(0xFF0B1536),
            Color(0xFF140B30),
        ),
    )
    val stroke = Brush.linearGradient(
        listOf(
            Color.White.copy(alpha = 0.55f),
            Color.White.copy(alpha = 0.12f),
            Color.White.copy(alpha = 0.30f),
        ),
    )
    return this
        .clip(shape)
        .background(fill, shape)
        .border(1.dp, stroke, shape)
}

/**
 * Backdrop: a dark gradient with soft radial orbs, meant to sit behind the glass surfaces.
 */
fun Modifier.glassBackdrop(): Modifier {
    // The linear gradient is painted first; drawBehind then adds the orbs over it but beneath any
    // content of the node.
    return this
        .background(
            brush = Brush.linearGradient(
                listOf(
                    Color(0xFF060A1C),
                    Color(0xFF0C1740),
                    Color(0xFF150C33),
                ),
            ),
        )
        .drawBehind {
            // Centers and radii are fractions of the drawn size, so the layout scales; in a
            // 1920x1080 box the first orb sits at (192, 194.4) with radius 652.8.
            val w = size.width
            val h = size.height
            fun drawOrb(color: Color, cx: Float, cy: Float, r: Float) {
                val c = Offset(cx, cy)
                // The gradient and the circle share center and radius, so the colour reaches
                // transparent exactly at the circle's edge and no hard rim shows.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(color, Color.Transparent),
                        center = c,
                        radius = r,
                    ),
                    radius = r,
                    center = c,
                )
            }

            // Top-left orb
            drawOrb(Glass.AccentStrong.copy(alpha = 0.42f), w * 0.10f, h * 0.18f, w * 0.34f)
            // Bottom-right orb
            drawOrb(Color(0xFF8E4DFF).copy(alpha = 0.34f), w * 0.92f, h * 0.88f, w * 0.38f)
            // Top orb
            drawOrb(Color(0xFF22D3EE).copy(alpha = 0.20f), w * 0.62f, h * 0.10f, w * 0.26f)
        }
}

/**
 * fillMaxSize is chained after the caller's modifier, so the backdrop always fills the space it is
 * given, and content is laid out in a BoxScope on top of it.
 */
@Composable
fun GlassBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .glassBackdrop(),
    ) { content() }
}

/**
 * Square icon button with a focus highlight; [active] adds an accent background.
 */
@Composable
fun GlassBarIconButton(
    onClick: () -> Unit,
    icon: ImageVector,
    description: String,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    size: Dp = 40.dp,
) {
    // The 10dp corner matches the focusHighlight corner, so the accent fill and the highlight
    // share one outline.
    val shape = RoundedCornerShape(10.dp)
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(size)
            .focusHighlight(10.dp, strokeWidth = 3.dp)
            .then(
                if (active) Modifier.background(Glass.AccentStrong.copy(alpha = 0.45f), shape)
                else Modifier
            ),
    ) {
        Icon(icon, description, tint = Color.White)
    }
}

/** Subtle vertical separator used between icon groups inside a bar. */
@Composable
fun GlassBarDivider() {
    // A fixed 1x24dp line with 4dp padding each side, so it takes 9dp of width in a Row.
    Box(
        Modifier
            .padding(horizontal = 4.dp)
            .width(1.dp)
            .height(24.dp)
            .background(Color.White.copy(alpha = 0.25f))
    )
}

/**
 * Glass button: transparent container so the [glass] fill shows, a focus highlight,
 * and a [tint] for the fill gradient; the fill is weaker when disabled.
 */
@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    enabled: Boolean = true,
    strength: Float = 1.3f,
    content: @Composable RowScope.() -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // The container is transparent in both states so Button's own fill never covers the glass
    // gradient; when disabled only the content colour dims, to 40% alpha.
    val colors = ButtonDefaults.buttonColors(
        containerColor = Color.Transparent,
        contentColor = Color.White,
        disabledContainerColor = Color.Transparent,
        disabledContentColor = Color.White.copy(alpha = 0.4f),
    )
    // focusHighlight comes before glass in the chain, so the glass clip does not apply to it. When
    // disabled, the strength is halved: 1.3 becomes 0.65, a top fill alpha of 0.13. A null
    // elevation removes the button's shadow.
    Button(
        onClick = onClick,
        modifier = modifier
            .focusHighlight(cornerRadius = 10.dp, strokeWidth = 3.dp)
            .glass(
                shape = shape,
                strength = if (enabled) strength else strength * 0.5f,
                tint = tint,
            ),
        enabled = enabled,
        shape = shape,
        colors = colors,
        elevation = null,
        content = content,
    )
}

/** Hides the system status+nav bars for the surrounding dialog. */
@Composable
fun ImmersiveDialog() {
    val view = LocalView.current
    // SideEffect runs after every successful composition, so the bars are hidden again each time
    // this recomposes.
    SideEffect {
        // The composition's view or its parent is checked for a DialogWindowProvider; if neither
        // is one, for example outside a dialog, nothing happens.
        val dlgWindow = ((view as? DialogWindowProvider)
            ?: (view.parent as? DialogWindowProvider))?.window
        if (dlgWindow != null) {
            val ctrl = WindowCompat.getInsetsController(dlgWindow, view)
            // With this behaviour a swipe brings the bars back only briefly, after which they hide
            // again on their own.
            ctrl.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}
