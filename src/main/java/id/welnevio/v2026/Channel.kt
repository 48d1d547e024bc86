/*
 * Immutable record for one playable stream: its URL and display fields, plus optional request
 * header values and key or license settings.
 */
package id.welnevio.v2026

data class Channel(
    val name: String, 
    val logo: String?, 
    val group: String?, 
    val url: String, 
    val userAgent: String?, 
    val clearKeys: List<Pair<String, String>> = emptyList(), 
    val referer: String? = null, 
    val origin: String? = null,
    val widevineLicenseUrl: String? = null,
    val playReadyLicenseUrl: String? = null,
    val clearKeyLicenseUrl: String? = null
)
