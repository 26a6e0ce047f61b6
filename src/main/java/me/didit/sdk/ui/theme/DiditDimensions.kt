package me.didit.sdk.ui.theme

import androidx.compose.ui.unit.dp

/** Standard dimensions used throughout the Didit SDK UI */
object DiditDimensions {
    // Spacing
    val spacingXXS = 2.dp
    val spacingXS = 4.dp
    val spacingSM = 8.dp
    val spacingMD = 12.dp
    val spacingLG = 16.dp
    val spacingXL = 24.dp
    val spacingXXL = 32.dp
    val spacingXXXL = 48.dp

    // Radius
    val radiusSmall = 8.dp
    val radiusButton = 12.dp
    val radiusMedium = 16.dp
    val radiusLarge = 20.dp
    val radiusExtraLarge = 24.dp
    val radiusPanel = 10.dp

    /**
     * Larger than any size shown, so a rounded shape clamps corners to half the shorter side and
     * renders as a pill or circle.
     */
    val radiusFull = 9999.dp

    // Button dimensions
    val buttonHeight = 44.dp
    /**
     * buttonHeight of 44dp sits between these 36dp and 48dp bounds.
     */
    val buttonHeightMin = 36.dp
    val buttonHeightMax = 48.dp
    val buttonPaddingHorizontal = 24.dp
    val buttonIconSize = 24.dp

    // Progress indicators
    val progressBarWidth = 8.dp
    val progressBarHeight = 200.dp
    val horizontalProgressBarHeight = 4.dp

    // Logo
    val logoHeight = 24.dp
    val logoHeightSmall = 26.dp
    val logoHeightMax = 41.dp
    val logoHeightLarge = 32.dp

    // Icon sizes
    val iconSmall = 16.dp
    val iconMedium = 20.dp
    val iconLarge = 24.dp
    val iconExtraLarge = 32.dp
    val iconHuge = 48.dp

    // Card dimensions
    val cardMaxWidth = 586.dp
    /**
     * With cardPadding of 24dp on each side, a card at the 586dp max width leaves 538dp for
     * content.
     */
    val cardMaxHeight = 750.dp
    val cardPadding = 24.dp
    val cardPaddingLarge = 32.dp

    // Document card
    val documentCardHeight = 64.dp
    val documentIconSize = 40.dp

    // Face scan placeholder circle
    val faceCircleDiameter = 280.dp
    val captureButtonSize = 72.dp

    // Aspect ratio for document capture frame (ID-1 card: 85.60mm × 53.98mm, 1.586:1).
    const val documentFrameAspectRatio = 1.586f
}
