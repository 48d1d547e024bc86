package id.welnevio.v2026

/** Daftar kanal + posisi kanal aktif. */
object PlaylistHolder {
    var channels: List<Channel> = emptyList()
    var index: Int = 0
}
