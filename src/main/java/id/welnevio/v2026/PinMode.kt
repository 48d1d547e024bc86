package id.welnevio.v2026

// Mode PIN:
// ENTER  → memasukkan kode yang sudah ada
// CREATE → membuat kode baru
enum class PinMode { ENTER, CREATE }
