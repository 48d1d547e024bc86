package id.welnevio.v2026

// Target yang meminta PIN beserta mode PIN-nya.
data class PinPrompt(val target: String, val mode: PinMode)
