/*
 * Stamps each API request with the time (X-Timestamp, Unix seconds) and an HMAC-SHA256 signature
 * (X-Signature, hex) over "timestamp\nMETHOD\npath". After a 403 the server's time from that
 * response's Date header is used for later stamps, so a retry passes even with a wrong device clock.
 */
package id.welnevio.v2026

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Interceptor

object ApiSigner {
    /** Selisih jam server terhadap jam perangkat (ms). */
    @Volatile
    internal var clockOffsetMs = 0L

    internal fun sign(timestamp: Long, method: String, path: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SecurityUtils.signingKey, "HmacSHA256"))
        return mac.doFinal("$timestamp\n$method\n$path".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    val interceptor = Interceptor { chain ->
        val request = chain.request()
        val ts = (System.currentTimeMillis() + clockOffsetMs) / 1000
        val response = chain.proceed(
            request.newBuilder()
                .header("X-Timestamp", ts.toString())
                .header("X-Signature", sign(ts, request.method, request.url.encodedPath))
                .build()
        )
        // Jam server dari 403 dipakai untuk stempel berikutnya.
        if (response.code == 403) {
            response.headers.getDate("Date")?.let { clockOffsetMs = it.time - System.currentTimeMillis() }
        }
        response
    }
}
