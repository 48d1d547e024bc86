/*
 * States for update UI, visible only within this file; Available, Downloading and Downloaded carry
 * the UpdateInfo, with download progress or the downloaded File, while Failed holds only a
 * message.
 */
package id.welnevio.v2026

import java.io.File

private sealed class UpdateUi {
    object Idle : UpdateUi()
    object Checking : UpdateUi()
    object UpToDate : UpdateUi()
    data class Available(val info: UpdateInfo) : UpdateUi()
    data class Downloading(val info: UpdateInfo, val progress: Float) : UpdateUi()
    data class Downloaded(val info: UpdateInfo, val file: File) : UpdateUi()
    data class Failed(val message: String) : UpdateUi()
}
