/*
 * Checks how fromDeviceLocale picks a SupportedLanguage from the JVM default locale. The saved
 * default is restored after each test so later tests see the original locale.
 */
package me.didit.sdk.core.localization

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportedLanguageTest {
    private val saved = Locale.getDefault()

    @After
    fun restore() = Locale.setDefault(saved)

    @Test
    fun deviceLocalePicksRegionThenLanguageThenEnglish() {
        Locale.setDefault(Locale("pt", "BR"))
        // pt-BR matches a regional entry. pt-PT has none, so it falls back to plain Portuguese.
        // Arabic reports right-to-left, and ja-JP matches nothing and falls back to English.
        assertEquals("pt-BR", SupportedLanguage.fromDeviceLocale().androidResourceCode)
        Locale.setDefault(Locale("pt", "PT"))
        assertEquals(SupportedLanguage.PORTUGUESE, SupportedLanguage.fromDeviceLocale())
        Locale.setDefault(Locale("ar", "EG"))
        assertTrue(SupportedLanguage.fromDeviceLocale().isRtl)
        Locale.setDefault(Locale("ja", "JP"))
        assertEquals(SupportedLanguage.ENGLISH, SupportedLanguage.fromDeviceLocale())
        assertFalse(SupportedLanguage.ENGLISH.isRtl)
    }
}
