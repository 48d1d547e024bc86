/*
 * Outcome of an update check: already current, an available UpdateInfo, or a failure message.
 */
package id.welnevio.v2026

sealed class UpdateResult {
    object UpToDate : UpdateResult()
    data class Available(val info: UpdateInfo) : UpdateResult()
    data class Failure(val message: String) : UpdateResult()
}
