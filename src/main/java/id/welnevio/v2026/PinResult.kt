package id.welnevio.v2026

data class PinResult(
    val ok: Boolean,
    val code: String,
    val message: String,
    val hasPin: Boolean = false,
    val remaining: Int = -1,
    val retryAfter: Int = 0,
)
