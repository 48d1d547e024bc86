/*
 * Plain JUnit tests of the rules behind the home screen: M3U parsing, mapping to player channels,
 * category and favourite ordering under the AppSettings flags, and reading sources from account
 * JSON. One sample playlist feeds the first two tests. The sorting test first resets the flags and
 * clears favourites, since its results depend on that state.
 */
package id.welnevio.v2026

import org.junit.Assert.assertEquals
import org.junit.Test

class HomeRulesTest {
    /**
     * Covers directives before and after #EXTINF, headers appended to the URL after "|", a
     * non-http link, a link with no #EXTINF, a junk line, and a URL containing a space.
     */
    private val playlist = """
        #EXTM3U
        #EXTVLCOPT:http-user-agent=UA/1
        #EXTINF:-1 tvg-logo="http://x/a.png" group-title="News, Local",Alpha TV
        #EXTVLCOPT:http-referrer=http://ref/
        #KODIPROP:inputstream.adaptive.stream_headers=referer=http://other/&origin=http://org/
        http://s/a.m3u8
        #EXTINF:-1,Beta
        #EXTGRP:sport
        #KODIPROP:inputstream.adaptive.license_type=clearkey
        #KODIPROP:inputstream.adaptive.license_key=00ff:11ee,22dd:33cc
        http://s/b.mpd|User-Agent=UA/2&Referer=http://r2/&Origin=http://o2/
        #EXTINF:-1 group-title="Film",No Scheme
        #EXTVLCOPT:http-user-agent=LOST
        rtmp://s/c
        http://s/orphan.m3u8
        #EXTINF:-1 group-title="Film",Gamma
        #KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha
        #KODIPROP:inputstream.adaptive.license_key=https://lic/wv
        _junk
        http://s/g .m3u8
    """.trimIndent()

    @Test
    fun parseReadsDirectivesHeadersAndDropsRejectedLinks() {
        val ch = M3uParser.parse(playlist)
        assertEquals(listOf("Alpha TV", "Beta", "Gamma"), ch.map { it.name })
        val (a, b, g) = ch
        // Group titles come back uppercased. The referrer from #EXTVLCOPT is kept over the one in
        // stream_headers, and origin loses its trailing slash.
        assertEquals(TvChannel("Alpha TV", "http://x/a.png", "NEWS, LOCAL", "http://s/a.m3u8", "UA/1",
            "http://ref/", "http://org"), a)
        assertEquals("SPORT", b.groupTitle)
        assertEquals("", b.logoUrl)
        // Headers after "|" fill user agent, referer and origin, and are cut from the stream URL.
        assertEquals(listOf("http://s/b.mpd", "UA/2", "http://r2/", "http://o2"), listOf(b.streamUrl, b.userAgent, b.referer, b.origin))
        assertEquals("clearkey" to "00ff:11ee,22dd:33cc", b.drmLicenseType to b.drmLicenseUrl)
        // Link non-http tetap menghabiskan nilai tertunda; link tanpa #EXTINF ditolak; spasi di URL dibuang.
        assertEquals(listOf("FILM", "http://s/g.m3u8", M3uParser.DEFAULT_STREAM_UA), listOf(g.groupTitle, g.streamUrl, g.userAgent))
    }

    @Test
    fun channelMappingTakesClearKeysOrLicenceUrlByType() {
        // Alpha has no DRM, so only default Channel fields follow. Beta's key list becomes pairs
        // with no license URL, and Gamma's https value goes to Widevine only.
        val (a, b, g) = M3uParser.parse(playlist).map { it.toChannel() }
        assertEquals(Channel("Alpha TV", "http://x/a.png", "NEWS, LOCAL", "http://s/a.m3u8", "UA/1",
            referer = "http://ref/", origin = "http://org"), a)
        assertEquals(listOf("00ff" to "11ee", "22dd" to "33cc"), b.clearKeys)
        assertEquals(null, b.clearKeyLicenseUrl)
        assertEquals("https://lic/wv", g.widevineLicenseUrl)
        assertEquals(listOf(null, null), listOf(g.playReadyLicenseUrl, g.clearKeyLicenseUrl))
        val pr = TvChannel("P", "", "G", "http://s/p", drmLicenseType = "com.microsoft.playready", drmLicenseUrl = "http://lic/pr").toChannel()
        assertEquals("http://lic/pr", pr.playReadyLicenseUrl)
        val ck = TvChannel("C", "", "G", "http://s/c", drmLicenseType = "org.w3.clearkey", drmLicenseUrl = "http://lic/ck").toChannel()
        assertEquals(listOf("http://lic/ck", null), listOf(ck.clearKeyLicenseUrl, ck.widevineLicenseUrl))
    }

    @Test
    fun sortingAndFavourites() {
        fun tv(name: String, group: String) = TvChannel(name, "", group, "http://s/$name")
        val groups = listOf(tv("zeta", "B"), tv("Alfa", "B"), tv("mu", "A")).groupBy { it.groupTitle }
        AppSettings.sortCategory = false
        AppSettings.sortChannels = false
        AppSettings.sortFavorites = false
        // Toggling removes an existing favourite, so toggling each one empties the set.
        AppSettings.favorites.forEach { AppSettings.toggleFavorite(it) }
        assertEquals(listOf(FAVORITES_CATEGORY, "B", "A"), categoriesOf(groups))
        // Unsorted, categories and channels keep playlist order.
        assertEquals(listOf("zeta", "Alfa"), channelsOf(groups, "B").map { it.name })
        AppSettings.sortCategory = true
        AppSettings.sortChannels = true
        assertEquals(listOf(FAVORITES_CATEGORY, "A", "B"), categoriesOf(groups))
        assertEquals(listOf("Alfa", "zeta"), channelsOf(groups, "B").map { it.name })

        // Returns true when it adds and false when it removes.
        assertEquals(true, AppSettings.toggleFavorite("http://s/zeta"))
        AppSettings.toggleFavorite("http://s/mu")
        // Unsorted favourites follow group order, B before A.
        assertEquals(listOf("zeta", "mu"), channelsOf(groups, FAVORITES_CATEGORY).map { it.name })
        AppSettings.sortFavorites = true
        assertEquals(listOf("mu", "zeta"), channelsOf(groups, FAVORITES_CATEGORY).map { it.name })
        assertEquals(false, AppSettings.toggleFavorite("http://s/zeta"))
        assertEquals(listOf("mu"), channelsOf(groups, FAVORITES_CATEGORY).map { it.name })
    }

    @Test
    fun sourcesComeFromAccountJsonInSortOrder() {
        val json = """{"playlists":[{"code":"b","name":"B","url":"http://s/b","sortn":2},
            {"code":"a","name":"A","url":"http://s/a","sortn":1,"locked":true}]}"""
        assertEquals(listOf(PlaylistSource("a", "A", "http://s/a", 1, true), PlaylistSource("b", "B", "http://s/b", 2)), parseSources(json))
        // Invalid JSON yields an empty list, not an exception.
        assertEquals(emptyList<PlaylistSource>(), parseSources("bukan json"))
    }
}
