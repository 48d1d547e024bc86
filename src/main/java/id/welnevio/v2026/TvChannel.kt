/*
 * Holds one channel entry as an immutable, Java-serializable value.
 */
package id.welnevio.v2026

import java.io.Serializable

/**
 * The five trailing fields default to empty strings, never null.
 */
data class TvChannel(
    val name: String,
    val logoUrl: String,
    val groupTitle: String,
    val streamUrl: String,
    val userAgent: String = "",
    val referer: String = "",
    val origin: String = "",
    val drmLicenseType: String = "",
    val drmLicenseUrl: String = "",
) : Serializable
