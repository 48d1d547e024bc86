/*
 * Robolectric UI tests that start MainActivity on a TV-sized screen against a MockWebServer
 * serving the verify endpoint. They cover manual login, checking a saved login, its rejection, the
 * refresh after time in the background, and the boot receiver. setUp points the global apiUrl at
 * the server before each launch. Each test queues responses in the order the app requests them,
 * then reads the "WELNEVIO_PREF" preferences to check what was stored.
 */
package id.welnevio.v2026

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-mdpi")
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = MockWebServer()
    private val account = """{"paket":"paket_a","expired_at":"2099-12-31","playlists":[]}"""
    /**
     * A getter, so each use reads the preferences through the current appContext.
     */
    private val prefs get() = appContext.getSharedPreferences("WELNEVIO_PREF", 0)

    @Before fun setUp() {
        server.start()
        apiUrl = server.url("/api/verify").toString()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * commit() writes synchronously, so the login is stored before the activity launches.
     */
    private fun saveLogin() = prefs.edit().putString("DECRYPTED_PLAYLIST", account).putString("ACTIVATION_CODE", "BENAR").commit()

    @Test
    fun startShowsLoginAndACodeLogsIn() {
        server.enqueue(jsonResponse("""{"statusCode":false,"responseCode":404,"message":"Kode tidak ditemukan."}"""))
        server.enqueue(verifiedResponse(account))
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Input Kode Aktivasi").assertExists()
        compose.onNodeWithText("MASUK").performClick()
        compose.waitForIdle()
        // An empty code must not reach the server.
        assertEquals(0, server.requestCount)

        // "salah 1" is expected back as "SALAH1": uppercased, with the space removed.
        compose.onNode(hasSetTextAction()).performTextInput("salah 1")
        compose.onNodeWithText("MASUK").performClick()
        compose.waitText("Kode : SALAH1 gagal login")
        compose.onNodeWithText("Kode tidak ditemukan.").assertExists()
        compose.onNodeWithText("CEK UPDATE").assertExists()
        assertEquals("SALAH1", prefs.getString("LAST_FAILED_CODE", null))
        compose.onNodeWithText("INFO").performClick()
        compose.onNodeWithText("Info Akun").assertExists()
        // The failed code is expected twice on screen while the info dialog is open.
        compose.onAllNodesWithText("SALAH1").assertCountEquals(2)
        compose.onNodeWithText("Tutup").performClick()

        compose.onNode(hasSetTextAction()).performTextReplacement("benar")
        compose.onNodeWithText("MASUK").performClick()
        compose.waitText("Pilih sumber playlist.")
        assertEquals(account, prefs.getString("DECRYPTED_PLAYLIST", null))
        assertEquals("BENAR", prefs.getString("ACTIVATION_CODE", null))
        // A successful login removes the stored failed code.
        assertNull(prefs.getString("LAST_FAILED_CODE", null))
    }

    @Test
    fun savedLoginIsVerifiedWithRetryAfterAnError() {
        saveLogin()
        // An error comes first and a success second, so only the retry's request can reach the
        // home screen.
        server.enqueue(jsonResponse("""{"statusCode":false,"responseCode":503,"message":"Server sibuk."}"""))
        server.enqueue(verifiedResponse(account))
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitText("Tidak dapat masuk")
        compose.onNodeWithText("Server sibuk.").assertExists()
        compose.onNodeWithText("Coba Lagi").performClick()
        compose.waitText("Pilih sumber playlist.")
        assertEquals(2, server.requestCount)
    }

    @Test
    fun rejectedSavedLoginReturnsToLogin() {
        saveLogin()
        server.enqueue(jsonResponse("""{"statusCode":false,"responseCode":403,"message":"Kode sudah kadaluarsa."}"""))
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitText("Kode : BENAR gagal login")
        // A 403 rejection clears the stored account JSON.
        assertNull(prefs.getString("DECRYPTED_PLAYLIST", null))
    }

    @Test
    fun returnAfterFiveMinutesRefreshesAccount() {
        saveLogin()
        val renewed = """{"paket":"paket_b","playlists":[{"code":"n","name":"Sumber Baru","url":"http://127.0.0.1:1/x.m3u","sortn":1}]}"""
        server.enqueue(verifiedResponse(account))
        server.enqueue(verifiedResponse(renewed))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitText("Pilih sumber playlist.")
        scenario.moveToState(Lifecycle.State.CREATED)
        // Five minutes away makes no new request. After six more minutes the account is fetched
        // again and the new source name appears.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertEquals(1, server.requestCount)
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitText("Sumber Baru")
        assertEquals(renewed, prefs.getString("DECRYPTED_PLAYLIST", null))
    }

    @Test
    fun bootStartsTheAppOnlyWhenSettingIsOn() {
        val app = shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>())
        // With the setting off, even a boot broadcast starts nothing. With it on,
        // QUICKBOOT_POWERON starts MainActivity but SCREEN_ON does not. nextStartedActivity
        // removes the intent it returns, so each check sees only the latest start.
        BootReceiver().onReceive(appContext, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(app.nextStartedActivity)
        prefs.edit().putBoolean("SET_BOOT_START", true).commit()
        BootReceiver().onReceive(appContext, Intent("android.intent.action.QUICKBOOT_POWERON"))
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
        BootReceiver().onReceive(appContext, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(app.nextStartedActivity)
    }
}
