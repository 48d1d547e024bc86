/*
 * Three exhaustive sync outcomes: a JSON payload on success, otherwise a message.
 */
package id.welnevio.v2026

sealed class SyncResult {
    data class Success(val json: String) : SyncResult()
    data class Rejected(val message: String) : SyncResult()
    data class Failure(val message: String) : SyncResult()
}
