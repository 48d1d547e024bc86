/*
 * Holds the shared colors for glass-style panels and text, plus the alpha used for column panels.
 */
package id.welnevio.v2026

import androidx.compose.ui.graphics.Color

/**
 * Warna gaya kaca untuk panel dan teks.
 */
object Glass {
    /** Aksen utama. */
    val Accent = Color(0xFF7DD3FC)
    val AccentStrong = Color(0xFF3D7BFF)

    /** Teks. */
    val TextPrimary = Color.White
    val TextSecondary = Color(0xFFB8C4E6)

    /** Danger. */
    val Danger = Color(0xFFFF5A6E)
    /**
     * This is a separate, fill-oriented variant alongside Danger.
     */
    val DangerFill = Color(0xFFE53950)

    /** Sukses. */
    val Success = Color(0xFF81C784)

    /** Background utama panel. */
    val PanelBase = Color(0xFF0B1230)

    /** Alfa untuk panel kolom. */
    const val ColumnAlpha = 0.85f
}
