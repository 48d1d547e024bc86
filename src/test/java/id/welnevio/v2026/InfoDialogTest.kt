package id.welnevio.v2026

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InfoDialogTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun packageAndExpiryRules() {
        var json by mutableStateOf("")
        compose.runOnUiThread { compose.activity.setContent { MainUserInfoDialog(json, "KODE1") {} } }
        fun shows(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }

        shows("KODE1", "v1.0.5")
        json = """{"paket":"paket_a","expired_at":"2099-12-31"}"""
        shows("Premium", "31/12/2099 (Aktif)")
        // Kunci bersarang, epoch dalam detik.
        json = """{"data":{"package_type":"B","exp":1000040000}}"""
        shows("Free", "09/09/2001 (Kadaluarsa)")
        // Flag boolean menang atas teks mentah yang tak dikenal.
        json = """{"plan":"Gold","is_premium":1,"expiry":"2020-01-31 10:00:00"}"""
        shows("Premium", "31/01/2020 (Kadaluarsa)")
        json = """{"tipe":"Trial 7 hari","valid_until":"31/02/2099"}"""
        shows("Free", "-")
        json = """{"tipe":"Keluarga"}"""
        shows("Keluarga")
        json = "bukan json"
        compose.onAllNodesWithText("-").assertCountEquals(2)
    }
}
