package id.welnevio.v2026

import org.junit.Assert.assertEquals
import org.junit.Test

class LicenseFirstComparatorTest {
    @Test
    fun licenceNamesSortFirstAndKeepOrderOtherwise() {
        val sorted = listOf("readme", "src", "LICENSE", "b-licence.txt").sortedWith(LicenseFirstComparator())
        assertEquals(listOf("LICENSE", "b-licence.txt", "readme", "src"), sorted)
        assertEquals(0, LicenseFirstComparator<String>().compare("a", "b"))
    }

    @Test(expected = ClassCastException::class)
    fun nonStringsFail() {
        LicenseFirstComparator<Any>().compare(1, "x")
    }
}
