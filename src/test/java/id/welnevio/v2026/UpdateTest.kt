package id.welnevio.v2026

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television-mdpi")
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = MockWebServer()
    private var versionCode = 6
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/verify" -> jsonResponse("""{"statusCode":false,"responseCode":404,"message":"Tidak ada."}""")
                "/api/update" -> jsonResponse("""{"versionCode":$versionCode,"versionName":"1.0.$versionCode","downloadUrl":"${server.url("/app.apk")}"}""")
                else -> MockResponse().setBody("x".repeat(20_000))
            }
        }
        server.start()
        apiUrl = server.url("/api/verify").toString()
    }

    @After fun tearDown() = server.shutdown()

    @Test
    fun checkDownloadAndInstallFromLoginScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(hasSetTextAction()).performTextInput("X")
        compose.onNodeWithText("MASUK").performClick()
        compose.waitText("CEK UPDATE")
        compose.onNodeWithText("CEK UPDATE").performClick()
        compose.waitText("Versi baru 1.0.6 tersedia.")
        compose.onNodeWithText("UNDUH").performClick()
        compose.waitText("Unduhan 1.0.6 selesai.")
        assertEquals(20_000L, File(appContext.filesDir, "updates/welnevio-1.0.6.apk").length())
        compose.onNodeWithText("PASANG").performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)
        shadowOf(appContext.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("PASANG").performClick()
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://id.welnevio.v2026.provider/updates/welnevio-1.0.6.apk", install.data.toString())
        // Berkas di luar jalur FileProvider tidak bisa dipasang.
        assertEquals(InstallStatus.FAILED, installUpdate(appContext, File(appContext.cacheDir, "b.apk")))
    }

    @Test
    fun versionComparisonAndFailures() {
        val info = UpdateInfo(6, "1.0.6", "http://x")
        assertEquals(UpdateResult.Available(info), updateResultFor(info, 5))
        assertEquals(UpdateResult.UpToDate, updateResultFor(info, 6))
        assertEquals(UpdateResult.UpToDate, updateResultFor(info, 7))
        versionCode = 5
        assertEquals(UpdateResult.UpToDate, runBlocking { checkUpdate(appContext) })
        server.shutdown()
        assertTrue(runBlocking { checkUpdate(appContext) } is UpdateResult.Failure)
    }
}
