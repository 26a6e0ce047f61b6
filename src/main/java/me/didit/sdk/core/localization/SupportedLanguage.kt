package me.didit.sdk.core.localization

import java.util.Locale

/** Languages the SDK's screens can be shown in. */
enum class SupportedLanguage(val androidResourceCode: String, val isRtl: Boolean = false) {
    ENGLISH("en"),
    SPANISH("es"),
    FRENCH("fr"),
    GERMAN("de"),
    ITALIAN("it"),
    PORTUGUESE("pt"),
    PORTUGUESE_BRAZIL("pt-BR"),
    ARABIC("ar", isRtl = true),
    HEBREW("he", isRtl = true);

    companion object {
        /** The device's language (with its region where one is listed), else English. */
        fun fromDeviceLocale(): SupportedLanguage {
            val locale = Locale.getDefault()
            val language = if (locale.language == "iw") "he" else locale.language
            return entries.firstOrNull { it.androidResourceCode.equals("$language-${locale.country}", ignoreCase = true) }
                ?: entries.firstOrNull { it.androidResourceCode == language }
                ?: ENGLISH
        }
    }
}
