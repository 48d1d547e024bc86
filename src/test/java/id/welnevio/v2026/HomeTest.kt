/*
 * Robolectric UI tests of the home screen, reached through MainActivity with a saved login. One
 * MockWebServer dispatcher answers every path: verify with account() built from the server's own
 * URLs, the PIN path with the next queued pinAnswers entry, playlist files by path, and 404 for
 * anything else. setUp seeds the login and resets AppSettings sorting, resume, favourites and
 * disabled playlists, so each test starts from the same state. The tests then check PlaylistHolder
 * and the started activity.
 */
package id.welnevio.v2026

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = MockWebServer()
    private val pinAnswers = ArrayDeque<String>()
    private val files = mapOf(
        "/a.m3u" to "#EXTINF:-1 group-title=\"Berita\",Warta\nhttp://s/warta\n" +
            "#EXTINF:-1 group-title=\"Film\",Zeta Film\nhttp://s/zeta\n#EXTINF:-1 group-title=\"Film\",Alfa Film\nhttp://s/alfa\n",
        "/k.m3u" to "#EXTINF:-1,Rahasia\nhttp://s/rahasia\n",
    )

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // removeFirst throws when a test makes more PIN requests than it queued answers.
            override fun dispatch(request: RecordedRequest): MockResponse = when (val path = request.path!!) {
                "/api/verify" -> verifiedResponse(account())
                "/api/pin" -> jsonResponse(pinAnswers.removeFirst())
                else -> files[path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        apiUrl = server.url("/api/verify").toString()
        appContext.getSharedPreferences("WELNEVIO_PREF", 0).edit()
            .putString("DECRYPTED_PLAYLIST", account()).putString("ACTIVATION_CODE", "BENAR").commit()
        // Preselecting "a" opens Umum, although the locked Kunci has the lowest sortn, so no PIN
        // is asked at start.
        AppSettings.lastSourceCode = "a"
        AppSettings.sortChannels = false
        AppSettings.resumeLast = false
        AppSettings.favorites.forEach { AppSettings.toggleFavorite(it) }
        AppSettings.disabledPlaylists.forEach { AppSettings.setPlaylistEnabled(it, true) }
    }

    @After fun tearDown() = server.shutdown()

    private fun account(): String {
        fun src(code: String, name: String, sortn: Int, locked: Boolean = false) =
            """{"code":"$code","name":"$name","url":"${server.url("/$code.m3u")}","sortn":$sortn,"locked":$locked}"""
        // Order by sortn: Kunci (1, locked), Umum (2), Kunci Dua (3, locked), Rusak (4). r.m3u has
        // no file, so it is answered with 404.
        return """{"playlists":[${src("a", "Umum", 2)},${src("k", "Kunci", 1, true)},${src("j", "Kunci Dua", 3, true)},${src("r", "Rusak", 4)}]}"""
    }

    /**
     * Matches the two film channel names. The label "FILM" does not match, because the text match
     * is case-sensitive.
     */
    private fun channelNames() = compose.onAllNodesWithText("Film", substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }

    private fun startedActivity() =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity

    @Test
    fun homeShowsSourcesCategoriesChannelsAndOpensPlayer() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitText("Warta")
        // The parser uppercases group names, so the category reads "FILM".
        compose.onNodeWithText("FILM").performClick()
        assertEquals(listOf("Zeta Film", "Alfa Film"), channelNames())
        compose.onNodeWithContentDescription("Pengaturan").performClick()
        compose.onNodeWithText("Urutkan channel (A-Z)").performClick()
        // The dialog scrolls, so the playlist switch is scrolled into view first.
        compose.onNode(hasText("Rusak") and isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("TUTUP").performScrollTo().performClick()
        assertEquals(listOf("Alfa Film", "Zeta Film"), channelNames())
        compose.onAllNodesWithText("Rusak").assertCountEquals(0)

        // Favourite buttons follow the sorted list Alfa, Zeta, so index 1 is Zeta.
        compose.onAllNodesWithContentDescription("Favorit")[1].performClick()
        compose.onNodeWithText("FAVORIT").performClick()
        assertEquals(listOf("Zeta Film"), channelNames())
        assertEquals(setOf("http://s/zeta"), AppSettings.favorites)

        compose.onNodeWithText("Zeta Film").performClick()
        assertEquals(PlayerActivity::class.java.name, startedActivity().component?.className)
        // The player gets the favourites list as shown: only Zeta, at index 0.
        assertEquals(listOf("http://s/zeta"), PlaylistHolder.channels.map { it.url })
        assertEquals(0, PlaylistHolder.index)

        // Re-enabling through AppSettings brings the source back without the dialog.
        AppSettings.setPlaylistEnabled(server.url("/r.m3u").toString(), true)
        compose.waitText("Rusak")
        compose.onNodeWithText("Rusak").performClick()
        // The 404 playlist ends in the empty-playlist message, and choosing it still stores its
        // code.
        compose.waitText("Playlist kosong atau gagal dimuat.")
        assertEquals("r", AppSettings.lastSourceCode)
    }

    @Test
    fun lockedSourcesAskForPin() {
        pinAnswers += """{"ok":true,"code":"NO_PIN","hasPin":false}"""
        pinAnswers += """{"ok":true,"code":"OK","hasPin":true}"""
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitText("Warta")
        // Exact text match, so this picks Kunci and not Kunci Dua.
        compose.onNodeWithText("Kunci").performClick()
        compose.waitText("Buat PIN baru")
        // OK with an empty PIN sends nothing, which is why only two answers are queued.
        compose.onNodeWithText("OK").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText("OK").performClick()
        compose.waitText("Rahasia")
        assertTrue(pinAnswers.isEmpty())

        pinAnswers += """{"ok":true,"code":"HAS_PIN","hasPin":true}"""
        pinAnswers += """{"ok":false,"code":"WRONG_PIN","message":"PIN salah.","remaining":2}"""
        pinAnswers += """{"ok":false,"code":"LOCKED","message":"PIN terkunci.","remaining":0,"retryAfter":60}"""
        compose.onNodeWithText("Kunci Dua").performClick()
        compose.waitText("Masukkan PIN")
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("9999")
        compose.onNodeWithText("OK").performClick()
        compose.waitText("PIN salah. Sisa percobaan: 2.")
        // The field was cleared after the wrong PIN, so the digits are typed again.
        field.performTextInput("9999")
        compose.onNodeWithText("OK").performClick()
        compose.waitText("PIN terkunci. Coba lagi dalam 60 detik.")
        // An empty queue confirms the exact number of PIN requests.
        assertTrue(pinAnswers.isEmpty())
    }

    @Test
    fun resumeOpensTheLastChannelOnce() {
        AppSettings.resumeLast = true
        AppSettings.lastChannelUrl = "http://s/alfa"
        ActivityScenario.launch(MainActivity::class.java)
        // On launch the stored URL is found in the Film group and opened once.
        compose.waitText("Alfa Film")
        assertEquals(PlayerActivity::class.java.name, startedActivity().component?.className)
        assertEquals("Alfa Film", PlaylistHolder.channels[PlaylistHolder.index].name)
        assertEquals(false, AppSettings.resumePending)
    }
}
