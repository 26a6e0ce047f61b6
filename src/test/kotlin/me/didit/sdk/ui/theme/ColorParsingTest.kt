/*
 * Checks toColorOrNull and toColor. A three-digit "#f0a" doubles each digit to FF00AA, six digits
 * get an opaque alpha, and eight are read with the alpha first. Non-hex or five-digit input gives
 * null, and toColor falls back to its argument.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ColorParsingTest {
    @Test
    fun parsesThreeSixAndEightDigitsAndRejectsJunk() {
        assertEquals(Color(0xFFFF00AA), "#f0a".toColorOrNull())
        assertEquals(Color(0xFF2667FF), "2667FF".toColorOrNull())
        assertEquals(Color(0x80FF0000), "#80FF0000".toColorOrNull())
        assertNull("zzz".toColorOrNull())
        assertNull("#12345".toColorOrNull())
        assertEquals(Color.Red, "nope".toColor(Color.Red))
    }
}
