package id.welnevio.v2026

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionSyncTest {
    private val server = MockWebServer()

    @Before fun start() { server.start(); ApiSigner.clockOffsetMs = 0 }
    @After fun stop() = server.shutdown()

    private fun verify(code: String = "ABC") = runBlocking { SessionSync.verify(appContext, server.url("/api/verify").toString(), code) }

    @Test
    fun answersMapToSuccessRejectedAndFailure() {
        server.enqueue(verifiedResponse("""{"paket":"paket_a"}"""))
        server.enqueue(jsonResponse("""{"statusCode":false,"responseCode":404,"message":"Tidak ada"}"""))
        server.enqueue(jsonResponse("""{"statusCode":false,"responseCode":500,"message":"Rusak"}"""))
        server.enqueue(MockResponse().setResponseCode(429))
        server.enqueue(jsonResponse("<html>", 502))
        assertEquals(SyncResult.Success("""{"paket":"paket_a"}"""), verify())
        assertEquals(SyncResult.Rejected("Tidak ada"), verify())
        assertEquals(SyncResult.Failure("Rusak"), verify())
        assertTrue((verify() as SyncResult.Failure).message.startsWith("Terlalu banyak"))
        assertTrue((verify() as SyncResult.Failure).message.contains("tidak valid"))
        val form = server.takeRequest().body.readUtf8()
        assertTrue(form.contains("code=ABC") && form.contains("device_id="))
    }

    @Test
    fun stoppedServerIsAFailure() {
        server.shutdown()
        assertTrue((verify() as SyncResult.Failure).message.startsWith("Tidak dapat terhubung"))
    }

    @Test
    fun guard403IsRetriedOnceWithTheServerClock() {
        val serverNow = System.currentTimeMillis() + 3_600_000L
        val date = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(serverNow).atZone(ZoneOffset.UTC))
        server.enqueue(MockResponse().setResponseCode(403).setHeader("Date", date))
        server.enqueue(verifiedResponse("{}"))
        assertEquals(SyncResult.Success("{}"), verify())
        server.takeRequest()
        val retry = server.takeRequest()
        val ts = retry.getHeader("X-Timestamp")!!.toLong()
        assertTrue(Math.abs(ts - serverNow / 1000) <= 2)
        assertEquals(ApiSigner.sign(ts, "POST", "/api/verify"), retry.getHeader("X-Signature"))

        // Dua kali 403: hanya satu ulangan, lalu pesan jam perangkat.
        server.enqueue(MockResponse().setResponseCode(403))
        server.enqueue(MockResponse().setResponseCode(403))
        assertTrue((verify() as SyncResult.Failure).message.contains("jam/tanggal"))
        assertEquals(4, server.requestCount)
    }

    @Test
    fun signatureCoversTimeMethodAndPath() {
        val a = ApiSigner.sign(1_700_000_000, "POST", "/api/verify")
        assertEquals(64, a.length)
        assertTrue(a != ApiSigner.sign(1_700_000_001, "POST", "/api/verify"))
        assertTrue(a != ApiSigner.sign(1_700_000_000, "GET", "/api/verify"))
        assertTrue(a != ApiSigner.sign(1_700_000_000, "POST", "/api/pin"))
    }

    @Test
    fun pinAnswers() {
        val url = server.url("/api/verify").toString()
        fun pin(action: String) = runBlocking { SessionSync.pin(appContext, url, "ABC", action, "1234") }
        server.enqueue(jsonResponse("""{"ok":true,"code":"HAS_PIN","message":"","hasPin":true}"""))
        server.enqueue(jsonResponse("""{"ok":false,"code":"WRONG_PIN","message":"PIN salah.","remaining":2}"""))
        server.enqueue(jsonResponse("""{"ok":false,"code":"LOCKED","message":"Terkunci.","remaining":0,"retryAfter":60}"""))
        server.enqueue(MockResponse().setResponseCode(403))
        server.enqueue(jsonResponse("""{"ok":true,"code":"OK","message":"","hasPin":true}"""))
        assertEquals(PinResult(true, "HAS_PIN", "", hasPin = true), pin("status"))
        val wrong = pin("check")
        assertEquals(PinResult(false, "WRONG_PIN", "PIN salah.", remaining = 2), wrong)
        assertEquals("PIN salah. Sisa percobaan: 2.", pinMessage(wrong))
        val locked = pin("check")
        assertEquals(60, locked.retryAfter)
        assertEquals("Terkunci. Coba lagi dalam 60 detik.", pinMessage(locked))
        assertTrue(pin("check").ok)
        assertEquals("/api/pin", server.takeRequest().path)
        assertTrue(server.takeRequest().body.readUtf8().contains("action=check&pin=1234"))
        server.shutdown()
        assertEquals("NETWORK", pin("status").code)
    }
}
