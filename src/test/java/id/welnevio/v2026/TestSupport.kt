package id.welnevio.v2026

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Jawaban sukses server: JSON akun terenkripsi seperti yang diharapkan SecurityUtils. */
fun verifiedResponse(accountJson: String): MockResponse {
    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(SecurityUtils.signingKey, "AES"))
    val signature = Base64.getEncoder().encodeToString(cipher.doFinal(accountJson.toByteArray()))
    return MockResponse().setBody("""{"statusCode":true,"data":{"signature":"$signature"}}""")
}

fun jsonResponse(body: String, status: Int = 200): MockResponse = MockResponse().setResponseCode(status).setBody(body)

/** Tunggu sampai teks (sebagian) tampil di layar, paling lama 10 detik. */
fun ComposeTestRule.waitText(text: String) = waitUntil(10_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
