/*
 * States for update UI, visible only within this file; Available, Downloading and Downloaded carry
 * the UpdateInfo, with download progress or the downloaded File, while Failed holds only a
 * message.
 */
package id.welnevio.v2026

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

private sealed class UpdateUi {
    object Idle : UpdateUi()
    object Checking : UpdateUi()
    object UpToDate : UpdateUi()
    data class Available(val info: UpdateInfo) : UpdateUi()
    data class Downloading(val info: UpdateInfo, val progress: Float) : UpdateUi()
    data class Downloaded(val info: UpdateInfo, val file: File) : UpdateUi()
    data class Failed(val message: String) : UpdateUi()
}

/** UpToDate bila versi server tidak lebih baru dari versi terpasang, selain itu Available. */
internal fun updateResultFor(info: UpdateInfo, installedCode: Long): UpdateResult =
    if (info.versionCode > installedCode) UpdateResult.Available(info) else UpdateResult.UpToDate

/** Tanya server versi terbaru (endpoint update di samping apiUrl). */
internal suspend fun checkUpdate(context: Context): UpdateResult = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder().url(apiUrl.substringBeforeLast('/') + "/update").build()
        val text = M3uParser.client.newCall(request).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            r.body?.string().orEmpty()
        }
        val json = JSONObject(text)
        val info = UpdateInfo(json.getInt("versionCode"), json.getString("versionName"), json.getString("downloadUrl"))
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        updateResultFor(info, PackageInfoCompat.getLongVersionCode(pkg))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        UpdateResult.Failure("Gagal memeriksa update: ${e.localizedMessage ?: e.javaClass.simpleName}")
    }
}

/** Unduh paket ke penyimpanan app (files/updates), melaporkan progres 0..1. */
internal suspend fun downloadUpdate(context: Context, info: UpdateInfo, onProgress: (Float) -> Unit): File =
    withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, "updates").apply { mkdirs() }
        val file = File(dir, "welnevio-${info.versionName}.apk")
        M3uParser.client.newCall(Request.Builder().url(info.downloadUrl).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            val body = r.body ?: throw IOException("Body kosong")
            val total = body.contentLength()
            body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
        }
        onProgress(1f)
        file
    }

/** Buka installer lewat FileProvider; tanpa izin pasang paket, buka pengaturannya. */
internal fun installUpdate(context: Context, file: File): InstallStatus = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        InstallStatus.NEED_PERMISSION
    } else {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        InstallStatus.STARTED
    }
} catch (e: Exception) {
    InstallStatus.FAILED
}

@Composable
fun UpdateDialog(context: Context, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var ui by remember { mutableStateOf<UpdateUi>(UpdateUi.Checking) }
    LaunchedEffect(Unit) {
        ui = when (val r = checkUpdate(context)) {
            UpdateResult.UpToDate -> UpdateUi.UpToDate
            is UpdateResult.Available -> UpdateUi.Available(r.info)
            is UpdateResult.Failure -> UpdateUi.Failed(r.message)
        }
    }
    Dialog(onDismissRequest = onDismiss) {
        ImmersiveDialog()
        Column(
            Modifier.glassDialog().padding(24.dp).widthIn(min = 280.dp, max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Update Aplikasi", color = Glass.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            val text = when (val s = ui) {
                UpdateUi.Idle, UpdateUi.Checking -> "Memeriksa versi terbaru..."
                UpdateUi.UpToDate -> "Aplikasi sudah versi terbaru."
                is UpdateUi.Available -> "Versi baru ${s.info.versionName} tersedia."
                is UpdateUi.Downloading -> "Mengunduh ${s.info.versionName}... ${(s.progress * 100).toInt()}%"
                is UpdateUi.Downloaded -> "Unduhan ${s.info.versionName} selesai."
                is UpdateUi.Failed -> s.message
            }
            Text(text, color = if (ui is UpdateUi.Failed) Glass.Danger else Glass.TextSecondary, fontSize = 14.sp)
            (ui as? UpdateUi.Downloading)?.let { LinearProgressIndicator(progress = { it.progress }, Modifier.fillMaxWidth()) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                when (val s = ui) {
                    is UpdateUi.Available -> GlassButton(onClick = {
                        scope.launch {
                            ui = try {
                                val file = downloadUpdate(context, s.info) { p -> ui = UpdateUi.Downloading(s.info, p) }
                                UpdateUi.Downloaded(s.info, file)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                UpdateUi.Failed("Gagal mengunduh: ${e.localizedMessage ?: e.javaClass.simpleName}")
                            }
                        }
                    }, tint = Glass.AccentStrong) { Text("UNDUH") }
                    is UpdateUi.Downloaded -> GlassButton(onClick = {
                        if (installUpdate(context, s.file) == InstallStatus.FAILED) ui = UpdateUi.Failed("Installer tidak dapat dibuka.")
                    }, tint = Glass.AccentStrong) { Text("PASANG") }
                    else -> {}
                }
                GlassButton(onClick = onDismiss) { Text("TUTUP") }
            }
        }
    }
}
