package id.welnevio.v2026

/** Satu sumber playlist. */
data class PlaylistSource(
    val code: String,
    val name: String,
    val url: String,
    val sortn: Int,
    val locked: Boolean = false,
)
