package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed, non-configurable colors used by the Didit SDK screens.
 */
object DiditColors {
    /**
     * Every value has alpha byte FF, so all these colors are fully opaque.
     */
    val background = Color(0xFFFEFEFE)
    val onBackground = Color(0xFF191919)

    // Alert / info banner colors
    val success = Color(0xFF41D97F)

    val error = Color(0xFFFF4141)

    val warning = Color(0xFFFF7426)

    // Typography color
    val primary = Color(0xFF1A1A1A)

    val secondary = Color(0xFF9DA1A1)

    // Buttons and panels
    val button1 = Color(0xFF2667FF)

    val buttonText1 = Color(0xFFFFFFFF)

    val button2 = Color(0xFFF8F8F8)

    val buttonText2 = Color(0xFF1A1A1A)

    /**
     * Same value as button1 but defined separately, so each must be changed on its own.
     */
    val panel = Color(0xFF2667FF)

    val panel10 = Color(0xFF191919)

    val onPanel1 = Color(0xFF6E6E73)

    val onPanel2 = Color(0xFFF8F8F8)


    // Utility colors
    val pillText = Color(0xFF111827)

    val gray200 = Color(0xFFE5E7EB)

    val gray400 = Color(0xFF9CA3AF)

    val gray500 = Color(0xFF6B7280)

}
