/*
 * Keeps the SDK's text styles in one shared object, each made by buildStyle from a weight, an sp
 * size, a line-height multiplier and a letter spacing, all with the current font family.
 * setFontFamily and resetFont swap that family and call rebuildStyles, which recreates all eleven
 * styles with the same arguments as their initializers. The styles are plain properties, not
 * Compose state, so code that already read a style keeps the old one until it reads again;
 * DiditTheme reads them when it composes.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object DiditTypography {
    // Font sizes
    val fontXS = 13.sp
    val fontSM = 15.sp
    val fontBase = 17.sp
    val fontMD = 19.sp
    val fontLG = 21.sp
    val fontXL = 23.sp
    val fontXXL = 27.sp
    val fontXXXL = 34.sp

    // Custom font family support
    private var currentFontFamily: FontFamily = FontFamily.Default

    // Letter spacing
    private val letterSpacingTight = (-0.84).sp
    private val letterSpacingNormal = (-0.78).sp
    private val letterSpacingWide = 0.18.sp

    // Line height multipliers (relative to font size)
    private val lineHeightTight = 1.1f
    /**
     * Multiplied by the font size in buildStyle, so body at 17sp with 1.4 gets a 23.8sp line
     * height.
     */
    private val lineHeightNormal = 1.22f
    private val lineHeightRelaxed = 1.4f
    private val lineHeightLoose = 1.5f

    /**
     * A null family falls back to FontFamily.Default, making setFontFamily(null) act like
     * resetFont.
     */
    fun setFontFamily(fontFamily: FontFamily?) {
        currentFontFamily = fontFamily ?: FontFamily.Default
        rebuildStyles()
    }

    fun resetFont() {
        currentFontFamily = FontFamily.Default
        rebuildStyles()
    }

    /**
     * Called from the style initializers, which run in declaration order, so currentFontFamily and
     * the size, spacing and multiplier values must stay declared above the styles. Example:
     * largeTitle is 34sp times 1.1, giving a 37.4sp line height.
     */
    private fun buildStyle(
        weight: FontWeight,
        fontSize: TextUnit,
        lineHeightMultiplier: Float,
        letterSpacing: TextUnit,
    ): TextStyle = TextStyle(
        fontSize = fontSize,
        fontWeight = weight,
        fontFamily = currentFontFamily,
        letterSpacing = letterSpacing,
        lineHeight = (fontSize.value * lineHeightMultiplier).sp,
    )

    // Large Title — Semibold, tight tracking
    var largeTitle: TextStyle = buildStyle(FontWeight.SemiBold, fontXXXL, lineHeightTight, letterSpacingTight)
        private set

    // Title — Semibold
    var title: TextStyle = buildStyle(FontWeight.SemiBold, fontXXL, lineHeightNormal, letterSpacingNormal)
        private set

    // Headline — Semibold
    var headline: TextStyle = buildStyle(FontWeight.SemiBold, fontLG, lineHeightNormal, letterSpacingNormal)
        private set

    // Body
    var body: TextStyle = buildStyle(FontWeight.Normal, fontBase, lineHeightRelaxed, letterSpacingNormal)
        private set

    // Body Medium - Medium weight body text
    var bodyMedium: TextStyle = buildStyle(FontWeight.Medium, fontBase, lineHeightRelaxed, letterSpacingNormal)
        private set

    // Caption - Medium weight
    var caption: TextStyle = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
        private set

    // Small Caption - Medium weight
    var smallCaption: TextStyle = buildStyle(FontWeight.Medium, fontXS, lineHeightRelaxed, letterSpacingNormal)
        private set

    // Button - Medium weight for buttons
    var button: TextStyle = buildStyle(FontWeight.Medium, fontSM, lineHeightNormal, letterSpacingNormal)
        private set

    // Step Label — Medium + wide tracking
    var stepLabel: TextStyle = buildStyle(FontWeight.Medium, fontXS, lineHeightNormal, letterSpacingWide)
        private set

    // Step Title — Semibold
    var stepTitle: TextStyle = buildStyle(FontWeight.SemiBold, fontBase, lineHeightNormal, letterSpacingNormal)
        private set

    // Link — Medium weight
    var link: TextStyle = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
        private set

    /**
     * Each line must match its style's initializer; a style added above but left out here would
     * keep the old font after setFontFamily.
     */
    private fun rebuildStyles() {
        largeTitle = buildStyle(FontWeight.SemiBold, fontXXXL, lineHeightTight, letterSpacingTight)
        title = buildStyle(FontWeight.SemiBold, fontXXL, lineHeightNormal, letterSpacingNormal)
        headline = buildStyle(FontWeight.SemiBold, fontLG, lineHeightNormal, letterSpacingNormal)
        body = buildStyle(FontWeight.Normal, fontBase, lineHeightRelaxed, letterSpacingNormal)
        bodyMedium = buildStyle(FontWeight.Medium, fontBase, lineHeightRelaxed, letterSpacingNormal)
        caption = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
        smallCaption = buildStyle(FontWeight.Medium, fontXS, lineHeightRelaxed, letterSpacingNormal)
        button = buildStyle(FontWeight.Medium, fontSM, lineHeightNormal, letterSpacingNormal)
        // The only style with positive tracking, 0.18sp, so step labels spread slightly while
        // every other style tightens.
        stepLabel = buildStyle(FontWeight.Medium, fontXS, lineHeightNormal, letterSpacingWide)
        stepTitle = buildStyle(FontWeight.SemiBold, fontBase, lineHeightNormal, letterSpacingNormal)
        link = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
    }
}
