/*
 * Builds one shared Coil image loader for logos, whose OkHttp client retries each image through
 * several request variants. `get` creates the loader lazily and `build` installs `logoInterceptor`
 * on the client. The interceptor turns each request into an ordered plan of variants using
 * `decorate` and returns the first successful response. If none succeeds, it tries an
 * images.weserv.nl request from `proxyRequest`, then throws. `normalizeUrl` is a standalone helper
 * for cleaning URL strings.
 */
package id.welnevio.v2026

import android.content.Context
import android.util.Log
import coil.EventListener
import coil.ImageLoader
import coil.request.ErrorResult
import coil.request.ImageRequest
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

internal object LogoImageLoader {
    private const val TAG = "WELNEVIO_LOGO"
    // Fallback terakhir lewat proxy gambar images.weserv.nl.
    private const val USE_PROXY_FALLBACK = true

    private const val UA_DESKTOP =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    private const val UA_ANDROID =
        "Mozilla/5.0 (Linux; Android 11; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    private const val ACCEPT = "image/webp,image/png,image/jpeg,image/*;q=0.8,*/*;q=0.5"

    /**
     * Marked volatile so that a loader assigned inside the lock is visible to threads reading it
     * outside the lock in `get`.
     */
    @Volatile
    private var instance: ImageLoader? = null

    /**
     * Interceptor yang mencoba beberapa varian request sampai logo berhasil dimuat.
     *
     * Prioritas per URL asli:
     * 1. HTTPS + header Chrome desktop (Referer asal)
     * 2. HTTP + header Chrome desktop (hanya bila URL asli HTTP)
     * 3. HTTPS + header Android TV tanpa Referer
     * 4. Proxy normalizer (weserv) pada URL HTTPS
     */
    private val logoInterceptor = Interceptor { chain ->
        val original = chain.request()
        // Plain http URLs are upgraded to https for the first try. For an https original,
        // `httpsUrl` equals the original and the plan has only two entries.
        val httpsUrl = if (original.url.scheme == "http") {
            original.url.newBuilder().scheme("https").build()
        } else {
            original.url
        }

        val plan = buildList {
            add(decorate(original, httpsUrl, UA_DESKTOP, withReferer = true))
            // For an http logo, the plan becomes: https with desktop headers, then http with
            // desktop headers, then https with Android headers.
            if (httpsUrl != original.url) {
                add(decorate(original, original.url, UA_DESKTOP, withReferer = true))
            }
            add(decorate(original, httpsUrl, UA_ANDROID, withReferer = false))
        }

        var lastError: IOException? = null
        // Only an IOException sets this flag, so a non-2xx HTTPS response does not skip later
        // HTTPS attempts. If the first https attempt throws, the Android https attempt is skipped,
        // but the http attempt still runs.
        var httpsRefused = false
        for (attempt in plan) {
            // Setelah satu percobaan HTTPS gagal dengan IOException,
            // percobaan HTTPS berikutnya dilewati.
            if (httpsRefused && attempt.isHttps) continue
            try {
                val response = chain.proceed(attempt)
                if (response.isSuccessful) return@Interceptor response
                Log.w(TAG, "HTTP ${response.code} <- ${attempt.url}")
                // Closing the failed response releases its connection before the next attempt.
                response.close()
            } catch (e: IOException) {
                lastError = e
                Log.w(TAG, "${e.javaClass.simpleName}: ${e.message} <- ${attempt.url}")
                if (attempt.isHttps) httpsRefused = true
            }
        }

        // The proxy attempt ignores `httpsRefused`, so it runs even after direct HTTPS connections
        // failed.
        if (USE_PROXY_FALLBACK) {
            try {
                val response = chain.proceed(proxyRequest(original, httpsUrl))
                if (response.isSuccessful) {
                    Log.i(TAG, "Dimuat lewat proxy: ${original.url}")
                    return@Interceptor response
                }
                Log.w(TAG, "Proxy HTTP ${response.code} <- ${original.url}")
                response.close()
            } catch (e: IOException) {
                lastError = e
                Log.w(TAG, "Proxy gagal: ${e.message} <- ${original.url}")
            }
        }

        // `lastError` is the most recent IOException. If every attempt only returned non-2xx
        // codes, a new IOException naming the URL is thrown instead.
        throw lastError ?: IOException("Logo gagal dimuat: ${original.url}")
    }

    fun get(context: Context): ImageLoader {
        // Double-checked locking: the first read skips the lock, and the second read inside it
        // prevents building two loaders. The application context is used so that no Activity is
        // held.
        return instance ?: synchronized(this) {
            instance ?: build(context.applicationContext).also { instance = it }
        }
    }

    fun normalizeUrl(url: String?): String {
        // Null becomes an empty string, and only spaces are encoded. For example, " a b.png "
        // becomes "a%20b.png".
        return url?.trim()?.replace(" ", "%20").orEmpty()
    }

    /** Salin request dengan URL dan header browser; Referer diisi asal URL bila diminta. */
    private fun decorate(
        original: Request,
        url: HttpUrl,
        userAgent: String,
        withReferer: Boolean
    ): Request {
        // `header` replaces any value copied from the original, while other original headers are
        // kept.
        val builder = original.newBuilder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", ACCEPT)
            .header("Accept-Language", "id-ID,id;q=0.9,en-US;q=0.8,en;q=0.7")
        if (withReferer) {
            // The Referer is the attempt URL's scheme and host followed by a slash, with no path.
            builder.header("Referer", "${url.scheme}://${url.host}/")
        }
        return builder.build()
    }

    /**
     * Request cadangan lewat images.weserv.nl: URL logo dikirim sebagai
     * parameter, hasil diminta dalam PNG dengan lebar 400.
     */
    private fun proxyRequest(original: Request, httpsUrl: HttpUrl): Request {
        // `addQueryParameter` encodes the logo URL, and the https form is always sent, even when
        // the original was http.
        val proxyUrl = HttpUrl.Builder()
            .scheme("https")
            .host("images.weserv.nl")
            .addQueryParameter("url", httpsUrl.toString())
            .addQueryParameter("output", "png")
            .addQueryParameter("w", "400")
            .build()
        // Only the User-Agent is set here; no Referer is added.
        return original.newBuilder()
            .url(proxyUrl)
            .header("User-Agent", UA_DESKTOP)
            .build()
    }

    private fun build(context: Context): ImageLoader {
        // As an application interceptor, it wraps each call once, and every `chain.proceed` inside
        // it gets the redirect handling and timeouts set here. A single logo can therefore wait
        // through several 10-second connect timeouts.
        val client = OkHttpClient.Builder()
            .addInterceptor(logoInterceptor)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        return ImageLoader.Builder(context)
            .okHttpClient(client)
            // Header cache dari server diabaikan.
            .respectCacheHeaders(false)
            .crossfade(true)
            .eventListener(object : EventListener {
                override fun onError(request: ImageRequest, result: ErrorResult) {
                    // Coil reports failed requests here, including the exception thrown at the end
                    // of the interceptor.
                    Log.e(TAG, "Logo gagal: ${request.data} -> ${result.throwable}")
                }
            })
            .build()
    }
}
