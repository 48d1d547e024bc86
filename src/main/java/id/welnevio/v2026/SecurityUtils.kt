package id.welnevio.v2026

import android.content.Context
import android.provider.Settings
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object SecurityUtils {

    private const val KEY_BASE64 = "OTFkMGQ2MzJlZjU4MzliNDdBTVNUVl8yMDI2X1IxYV8="
    private const val UA_BASE64 = "QU1TVFZfMjAyNl9SMWFuK0ZWREw5Y0Vl"

    /** Header User-Agent resmi. */
    val officialUserAgent: String
        get() = String(Base64.decode(UA_BASE64, Base64.DEFAULT))

    /** Kunci yang sama, untuk tanda tangan request (ApiSigner). */
    internal val signingKey: ByteArray
        get() = Base64.decode(KEY_BASE64, Base64.DEFAULT)

    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
    }

    fun decryptSignature(encryptedBase64: String): String {
        val keyBytes = Base64.decode(KEY_BASE64, Base64.DEFAULT)
        val secretKey = SecretKeySpec(keyBytes, "AES")

        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey)

        val encryptedBytes = Base64.decode(encryptedBase64, Base64.DEFAULT)
        val decryptedBytes = cipher.doFinal(encryptedBytes)

        return String(decryptedBytes, Charsets.UTF_8)
    }
}
