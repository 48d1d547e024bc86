/*
 * Outcome of an update check: already current, an available UpdateInfo, or a failure message.
 */
package id.welnevio.v2026

sealed class UpdateResult {
    object UpToDate : UpdateResult()
    data class Available(val info: UpdateInfo) : UpdateResult()
    data class Failure(val message: String) : UpdateResult()
}

/** Versi terbaru dari server: kode versi, nama versi, dan URL unduhan. */
data class UpdateInfo(val versionCode: Int, val versionName: String, val downloadUrl: String)
