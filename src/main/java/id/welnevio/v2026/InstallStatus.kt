/*
 * Enumerates the install outcomes: started, permission required, or failed.
 */
package id.welnevio.v2026

internal enum class InstallStatus {
    STARTED,
    NEED_PERMISSION,
    FAILED
}
