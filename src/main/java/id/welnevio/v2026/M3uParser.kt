/*
 * Downloads an M3U playlist over HTTP and turns it into channel entries grouped by group title.
 * fetchAndParseM3u checks the URL and moves to the IO dispatcher. It gets the text through
 * fetchBody, which retries with each distinct User-Agent on the shared client, then passes it to
 * parse and groups the result. parse makes a single pass over the lines, collecting name, logo,
 * group, header and license values from directive lines into local pending variables, and emits a
 * TvChannel when a link line arrives. Any failure other than cancellation yields an empty map
 * rather than an exception.
 */
package id.welnevio.v2026

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Parser M3U/M3U8 dengan dukungan:
 *  - Direktif #EXTVLCOPT, #KODIPROP, #EXTGRP, tvg-logo, group-title
 *  - Format link "URL|KEY=VALUE&KEY2=VALUE2" (gaya IPTV)
 *
 * Catatan fetch:
 *  - Mencoba beberapa User-Agent secara berurutan hingga ada yang berhasil.
 */
object M3uParser {

    private const val TAG = "WELNEVIO_PARSER"
    /**
     * Used when a channel has no group title; #EXTGRP may only replace the group while it still
     * equals this value.
     */
    private const val DEFAULT_GROUP = "SEMUA CHANNEL"

    // User-Agent browser biasa, dipakai sebagai fallback saat fetch playlist.
    const val PLAIN_BROWSER_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    /**
     * Applied to any channel whose directives and link suffix give no user agent; also the second
     * agent tried when fetching the playlist.
     */
    const val DEFAULT_STREAM_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 WELNEVIO"

    /**
     * Both capture only a double-quoted attribute value, matched case-insensitively; an unquoted
     * attribute yields an empty value.
     */
    private val LOGO_REGEX = Regex("tvg-logo=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
    private val GROUP_REGEX = Regex("group-title=\"([^\"]*)\"", RegexOption.IGNORE_CASE)

    // Daftar channel terakhir yang ditampilkan.
    var lastDisplayedChannels: List<TvChannel> = emptyList()

    /**
     * One shared client for all playlist fetches; redirects, including http to https, are
     * followed, and every request passes through ApiSigner.interceptor.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .addInterceptor(ApiSigner.interceptor)
        .build()

    fun isHttpUrl(s: String): Boolean =
        s.startsWith("http://", true) || s.startsWith("https://", true)

    /** Ambil nama channel dari baris #EXTINF dengan memperhatikan tanda kutip group-title="..." */
    private fun extinfName(line: String): String {
        // Quote state flips on every double quote, so commas inside quotes are skipped: for
        // #EXTINF:-1 group-title="News, Local",CNN the first unquoted comma gives CNN.
        var inQuote = false
        for (i in line.indices) {
            val c = line[i]
            if (c == '"') {
                inQuote = !inQuote
            } else if (c == ',' && !inQuote) {
                return line.substring(i + 1).trim()
            }
        }
        // Reached only when every comma is inside quotes or there is none; with no comma at all
        // the whole trimmed line is returned.
        return line.substringAfterLast(",").trim()
    }

    /** Ambil isi body playlist. Mencoba beberapa User-Agent hingga ada yang berhasil. */
    private fun fetchBody(url: String): String? {
        // distinct drops a repeat when the official agent equals one of the constants, so no agent
        // is tried twice.
        val userAgents = listOf(
            SecurityUtils.officialUserAgent,
            DEFAULT_STREAM_UA,
            PLAIN_BROWSER_UA
        ).distinct()

        for (ua in userAgents) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", ua)
                    .build()
                // use closes the response on every path; return@use only leaves the lambda, so a
                // non-2xx status or blank body falls through to the next agent, while return body
                // exits fetchBody at once.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "HTTP ${response.code} dengan UA=$ua <- $url")
                        return@use
                    }
                    val body = response.body?.string()
                    if (body.isNullOrBlank()) {
                        Log.w(TAG, "Body kosong dengan UA=$ua <- $url")
                        return@use
                    }
                    return body
                }
            } catch (e: IOException) {
                // Only IOException is caught here; other exceptions escape to the catch-all in
                // fetchAndParseM3u.
                Log.w(TAG, "${e.javaClass.simpleName}: ${e.message} dengan UA=$ua <- $url")
                continue
            }
        }
        // null means every agent failed.
        return null
    }

    /** Parse konten M3U. Mendukung format #EXTINF + direktif VLC + format link "URL|hdr&hdr". */
    fun parse(body: String): List<TvChannel> {
        val list = mutableListOf<TvChannel>()
        val lines = body.lines()

        var pendingName = ""
        var pendingLogo = ""
        // Logo and group are not cleared by resetPending, so they carry over to a following link
        // that has no #EXTINF of its own.
        var pendingGroup = DEFAULT_GROUP
        var pendingUa = ""
        var pendingReferer = ""
        var pendingOrigin = ""
        var pendingLicenseType = ""
        var pendingLicenseUrl = ""

        fun resetPending() {
            pendingName = ""
            pendingUa = ""
            pendingReferer = ""
            pendingOrigin = ""
            pendingLicenseType = ""
            pendingLicenseUrl = ""
        }

        for (rawLine in lines) {
            // Hilangkan BOM + spasi depan/belakang
            val line = rawLine.replace("\uFEFF", "").trim()
            if (line.isEmpty()) continue

            // Baris info channel
            if (line.startsWith("#EXTINF:", ignoreCase = true)) {
                pendingName = extinfName(line)
                pendingLogo = LOGO_REGEX.find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty()
                val grp = GROUP_REGEX.find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty()
                // For example, group-title="News" becomes NEWS; an empty or missing attribute
                // falls back to DEFAULT_GROUP.
                pendingGroup = grp.ifBlank { DEFAULT_GROUP }.uppercase()
                continue
            }

            // Group alternatif
            if (line.startsWith("#EXTGRP:", ignoreCase = true)) {
                val g = line.substringAfter(":").trim()
                if (g.isNotBlank() && pendingGroup == DEFAULT_GROUP) {
                    pendingGroup = g.uppercase()
                }
                continue
            }

            // Header per-stream
            if (line.startsWith("#EXTVLCOPT:http-user-agent=", true) ||
                line.startsWith("EXTVLCOPT:http-user-agent=", true)) {
                // substringAfter splits at the first '=', so values that themselves contain '='
                // stay intact.
                pendingUa = line.substringAfter("=").trim()
                continue
            }
            if (line.startsWith("#EXTVLCOPT:http-referrer=", true) ||
                line.startsWith("#EXTVLCOPT:http-referer=", true)) {
                pendingReferer = line.substringAfter("=").trim()
                continue
            }
            if (line.startsWith("#EXTVLCOPT:http-origin=", true)) {
                pendingOrigin = line.substringAfter("=").trim()
                continue
            }
            // Values from this line fill only fields that are still empty, so an earlier
            // #EXTVLCOPT wins; each value ends at the next '&'.
            if (line.startsWith("#KODIPROP:inputstream.adaptive.stream_headers=", true)) {
                val hdrStr = line.substringAfter("=").trim()
                if (pendingOrigin.isEmpty()) {
                    pendingOrigin = Regex("origin=([^&]+)", RegexOption.IGNORE_CASE)
                        .find(hdrStr)?.groupValues?.getOrNull(1)?.trim().orEmpty()
                }
                if (pendingReferer.isEmpty()) {
                    pendingReferer = Regex("referer=([^&]+)", RegexOption.IGNORE_CASE)
                        .find(hdrStr)?.groupValues?.getOrNull(1)?.trim().orEmpty()
                }
                if (pendingUa.isEmpty()) {
                    pendingUa = Regex("user-agent=([^&]+)", RegexOption.IGNORE_CASE)
                        .find(hdrStr)?.groupValues?.getOrNull(1)?.trim().orEmpty()
                }
                continue
            }
            if (line.startsWith("#KODIPROP:inputstream.adaptive.license_type=", true)) {
                pendingLicenseType = line.substringAfter("=").trim()
                continue
            }
            if (line.startsWith("#KODIPROP:inputstream.adaptive.license_key=", true)) {
                pendingLicenseUrl = line.substringAfter("=").trim()
                continue
            }

            // Abaikan kontrol/metadata tak relevan.
            if (line.startsWith("#")) continue
            // These lines are dropped without calling resetPending, like the # lines above, so
            // pending values still reach the next link.
            if (line.startsWith("=") || line.startsWith("_")) continue
            if (line.startsWith("-")) continue

            // Baris link
            var streamUrl: String
            val pipeIdx = line.indexOf('|')
            if (pipeIdx >= 0) {
                // All spaces are removed from the URL part, not only those at the ends.
                streamUrl = line.substring(0, pipeIdx).replace(" ", "").trim()
                val hdrStr = line.substring(pipeIdx + 1)
                for (part in hdrStr.split("&")) {
                    val eqIdx = part.indexOf('=')
                    if (eqIdx < 0) continue
                    val key = part.substring(0, eqIdx).trim().lowercase()
                    val value = part.substring(eqIdx + 1).trim()
                    when (key) {
                        "origin" -> if (pendingOrigin.isEmpty()) pendingOrigin = value
                        "user-agent" -> if (pendingUa.isEmpty()) pendingUa = value
                        "referrer", "referer" -> if (pendingReferer.isEmpty()) pendingReferer = value
                    }
                }
            } else {
                streamUrl = line.replace(" ", "").trim()
            }

            // A leftover http-user-agent= prefix is stripped, and a blank result falls back to
            // DEFAULT_STREAM_UA.
            val ua = pendingUa.removePrefix("http-user-agent=").trim()
                .ifBlank { DEFAULT_STREAM_UA }

            // Simpan hanya jika ada URL HTTP valid dan nama tidak kosong
            if (pendingName.isNotBlank() && isHttpUrl(streamUrl)) {
                list.add(
                    TvChannel(
                        name = pendingName,
                        logoUrl = pendingLogo,
                        groupTitle = pendingGroup,
                        streamUrl = streamUrl,
                        userAgent = ua,
                        referer = pendingReferer,
                        origin = pendingOrigin.removeSuffix("/"),
                        drmLicenseType = pendingLicenseType,
                        drmLicenseUrl = pendingLicenseUrl
                    )
                )
            }
            // Runs for every link line, even one rejected above, so a link without an http scheme
            // or a name still consumes the pending name and headers.
            resetPending()
        }
        return list
    }

    /**
     * Memuat playlist M3U di IO, mem-parse, lalu mengembalikan channel
     * terkelompok per group-title.
     */
    suspend fun fetchAndParseM3u(m3uUrl: String): Map<String, List<TvChannel>> =
        withContext(Dispatchers.IO) {
            try {
                val cleanUrl = m3uUrl.trim()
                // Rejects blank or non-http(s) input before any network call.
                if (cleanUrl.isBlank() || !isHttpUrl(cleanUrl)) {
                    Log.e(TAG, "URL Playlist tidak valid: $cleanUrl")
                    return@withContext emptyMap()
                }
                val body = fetchBody(cleanUrl)
                if (body.isNullOrBlank()) {
                    Log.e(TAG, "Playlist kosong / ditolak server: $cleanUrl")
                    return@withContext emptyMap()
                }
                val channels = parse(body)
                if (channels.isEmpty()) {
                    // The first 200 characters of the response are logged to show what was
                    // received in place of a playlist.
                    Log.w(TAG, "0 channel terbaca. Awal respons: ${body.take(200)}")
                } else {
                    Log.d(TAG, "Terbaca ${channels.size} channel dari $cleanUrl")
                }
                // groupBy keeps groups in the order their first channel appears, and keeps
                // playlist order within each group.
                channels.groupBy { it.groupTitle }
            } catch (ce: CancellationException) {
                // Rethrown so that coroutine cancellation is not turned into an empty result by
                // the catch-all below.
                throw ce
            } catch (t: Throwable) {
                Log.e(TAG, "Error saat parsing M3U: ${t.message}", t)
                emptyMap()
            }
        }
}
