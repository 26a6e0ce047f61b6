package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Parses a color string (hex) to a Compose Color or null if invalid.
 * Supports 3, 6, and 8 digit hex strings, with or without '#' prefix.
 */
fun String.toColorOrNull(): Color? {
    val cleanHex = removePrefix("#")
    return try {
        when (cleanHex.length) {
            // Shorthand doubles each digit, so "f0a" becomes "#ff00aa".
            3 -> {
                // Expand 3-digit hex to 6-digit
                val r = cleanHex[0].toString().repeat(2)
                val g = cleanHex[1].toString().repeat(2)
                val b = cleanHex[2].toString().repeat(2)
                Color(android.graphics.Color.parseColor("#$r$g$b"))
            }
            6 -> Color(android.graphics.Color.parseColor("#$cleanHex"))
            // parseColor reads eight digits as alpha first, so "80FF0000" is half-transparent red.
            8 -> Color(android.graphics.Color.parseColor("#$cleanHex"))
            else -> null
        }
    } catch (e: Exception) {
        // Non-hex digits such as "zzz" make parseColor throw; that becomes null here.
        null
    }
}

/**
 * Parses a color string (hex) to a Compose Color, returning [fallback] if invalid.
 */
fun String.toColor(fallback: Color = Color.Transparent): Color {
    return toColorOrNull() ?: fallback
}
