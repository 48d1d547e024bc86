/*
 * Sorts strings containing "licen", ignoring case, ahead of every other string; non-String
 * elements fail the cast with ClassCastException.
 */
package id.welnevio.v2026

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders strings containing "licen" (case-insensitive) before all others.
class LicenseFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aNotLicense = !(a as String).contains("licen", ignoreCase = true)
        val bNotLicense = !(b as String).contains("licen", ignoreCase = true)
        // Each flag is true when "licen" is absent, and false sorts first, so comparing "LICENSE"
        // with "readme" returns -1.
        return compareValues(aNotLicense, bNotLicense)
    }
}
