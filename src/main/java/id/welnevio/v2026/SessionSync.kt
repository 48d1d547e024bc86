package id.welnevio.v2026

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Verifikasi kode aktivasi.
 */
object SessionSync {
    private const val GUARD_MESSAGE = "Permintaan ditolak server (HTTP 403). Periksa jam/tanggal perangkat lalu coba lagi."
    private const val RATE_MESSAGE = "Terlalu banyak percobaan, tunggu sebentar lalu coba lagi."

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addNetworkInterceptor(ApiSigner.interceptor)
        .build()

    suspend fun verify(context: Context, apiUrl: String, code: String): SyncResult =
        withContext(Dispatchers.IO) {
            val first = attempt(context, apiUrl, code)
            if (first.guardBlocked) attempt(context, apiUrl, code).result else first.result
        }

    private class Attempt(val result: SyncResult, val guardBlocked: Boolean = false)

    // CancellationException dilempar ulang agar pembatalan coroutine tidak tertelan.
    private fun attempt(context: Context, apiUrl: String, code: String): Attempt = try {
        val body = FormBody.Builder()
            .add("code", code)
            .add("device_id", SecurityUtils.getDeviceId(context))
            .build()

        val request = Request.Builder()
            .url(apiUrl)
            .header("User-Agent", SecurityUtils.officialUserAgent)
            .post(body)
            .build()

        client.newCall(request).execute().use { parse(it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Attempt(SyncResult.Failure("Tidak dapat terhubung ke server: ${e.localizedMessage ?: e.javaClass.simpleName}"))
    }

    private fun parse(r: Response): Attempt {
        val text = r.body?.string().orEmpty()
        val json = try { JSONObject(text) } catch (e: Exception) { null }

        if (json != null && json.has("statusCode")) {
            if (json.optBoolean("statusCode", false)) {
                val encrypted = json.getJSONObject("data").getString("signature")
                val signature = SecurityUtils.decryptSignature(encrypted)
                return Attempt(SyncResult.Success(signature))
            }
            val msg = json.optString("message", "Kode aktivasi ditolak.")
            val active = json.optInt("responseCode", 0) >= 500
            return Attempt(if (active) SyncResult.Failure(msg) else SyncResult.Rejected(msg))
        }

        return when {
            r.code == 403 ->
                Attempt(
                    SyncResult.Failure(GUARD_MESSAGE),
                    guardBlocked = true,
                )
            r.code == 429 ->
                Attempt(SyncResult.Failure(RATE_MESSAGE))
            text.isBlank() -> Attempt(SyncResult.Failure("Server tidak memberi respons (HTTP ${r.code})."))
            json == null -> Attempt(SyncResult.Failure("Respons server tidak valid (HTTP ${r.code})."))
            else -> Attempt(SyncResult.Failure("Respons server tidak dikenali (HTTP ${r.code})."))
        }
    }

    /**
     * PIN sumber terkunci: action "status", "create" atau "check" ke endpoint pin di samping apiUrl.
     * Seperti verify, 403 tanpa JSON diulang sekali.
     */
    suspend fun pin(context: Context, apiUrl: String, code: String, action: String, pin: String = ""): PinResult =
        withContext(Dispatchers.IO) {
            val body = FormBody.Builder()
                .add("code", code)
                .add("device_id", SecurityUtils.getDeviceId(context))
                .add("action", action)
                .add("pin", pin)
                .build()
            val request = Request.Builder()
                .url(apiUrl.substringBeforeLast('/') + "/pin")
                .header("User-Agent", SecurityUtils.officialUserAgent)
                .post(body)
                .build()
            val first = pinAttempt(request)
            if (first.code == "HTTP_403") pinAttempt(request) else first
        }

    private fun pinAttempt(request: Request): PinResult = try {
        client.newCall(request).execute().use { r ->
            val json = try { JSONObject(r.body?.string().orEmpty()) } catch (e: Exception) { null }
            when {
                json != null && json.has("ok") -> PinResult(
                    ok = json.optBoolean("ok"),
                    code = json.optString("code"),
                    message = json.optString("message"),
                    hasPin = json.optBoolean("hasPin"),
                    remaining = json.optInt("remaining", -1),
                    retryAfter = json.optInt("retryAfter", 0),
                )
                r.code == 403 -> PinResult(false, "HTTP_403", GUARD_MESSAGE)
                r.code == 429 -> PinResult(false, "HTTP_429", RATE_MESSAGE)
                else -> PinResult(false, "HTTP_${r.code}", "Respons server tidak valid (HTTP ${r.code}).")
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        PinResult(false, "NETWORK", "Tidak dapat terhubung ke server: ${e.localizedMessage ?: e.javaClass.simpleName}")
    }

    suspend fun fetchPlaylistJson(context: Context, apiUrl: String, code: String): String? {
        val r = verify(context, apiUrl, code)
        return if (r is SyncResult.Success) r.json else null
    }
}
