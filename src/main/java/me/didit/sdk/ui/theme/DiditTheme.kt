/*
 * Builds a Material 3 light color scheme and typography from ThemeManager colors, DiditColors
 * error colors and DiditTypography styles. It then wraps content in MaterialTheme with a layout
 * direction taken from the SDK language. Every color and style is read when DiditTheme composes,
 * so later changes to those sources show only after it composes again.
 */
package me.didit.sdk.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.localization.SupportedLanguage

@Composable
fun DiditTheme(
    content: @Composable () -> Unit,
) {
    // Only the light scheme is built, so the system dark setting does not change these colors.
    // Several roles share one source: primary and tertiary both use button1, and primaryContainer
    // is button1 at 15% alpha. Error colors come from DiditColors rather than ThemeManager.
    val colorScheme = lightColorScheme(
        // Primary = button1
        primary = ThemeManager.button1,
        onPrimary = ThemeManager.buttonText1,
        primaryContainer = ThemeManager.button1.copy(alpha = 0.15f),
        onPrimaryContainer = ThemeManager.button1,
        inversePrimary = ThemeManager.buttonText1,

        // Secondary = button2
        secondary = ThemeManager.button2,
        onSecondary = ThemeManager.buttonText2,
        secondaryContainer = ThemeManager.button2,
        onSecondaryContainer = ThemeManager.buttonText2,

        // Tertiary = button1
        tertiary = ThemeManager.button1,
        onTertiary = ThemeManager.buttonText1,
        tertiaryContainer = ThemeManager.surface2,
        onTertiaryContainer = ThemeManager.onBackground,

        // Background and surface
        background = ThemeManager.background,
        onBackground = ThemeManager.onBackground,
        surface = ThemeManager.background,
        onSurface = ThemeManager.onBackground,
        surfaceVariant = ThemeManager.surface2,
        onSurfaceVariant = ThemeManager.onBackground,
        surfaceTint = ThemeManager.background,
        inverseSurface = ThemeManager.onBackground,
        inverseOnSurface = ThemeManager.background,

        // Error
        error = DiditColors.error,
        onError = DiditColors.buttonText1,
        errorContainer = DiditColors.error.copy(alpha = 0.1f),
        onErrorContainer = DiditColors.error,

        // Borders
        outline = ThemeManager.secondary,
        outlineVariant = ThemeManager.surface2,
        scrim = ThemeManager.onBackground.copy(alpha = 0.32f),

        // Surface containers
        surfaceBright = ThemeManager.background,
        surfaceContainer = ThemeManager.background,
        surfaceContainerHigh = ThemeManager.background,
        surfaceContainerHighest = ThemeManager.surface2,
        surfaceContainerLow = ThemeManager.background,
        surfaceContainerLowest = ThemeManager.background,
        surfaceDim = ThemeManager.surface2,
    )

    // Material roles map onto fewer Didit styles. titleLarge, headlineLarge and displayMedium all
    // get title, and bodyMedium gets caption (15sp) while the bodyMedium style lands on
    // headlineSmall. A font passed to DiditTypography.setFontFamily must be set before this runs
    // to appear here.
    val typography = Typography(
        displayLarge = DiditTypography.largeTitle,
        displayMedium = DiditTypography.title,
        displaySmall = DiditTypography.headline,
        headlineLarge = DiditTypography.title,
        headlineMedium = DiditTypography.headline,
        headlineSmall = DiditTypography.bodyMedium,
        titleLarge = DiditTypography.title,
        titleMedium = DiditTypography.headline,
        titleSmall = DiditTypography.stepTitle,
        bodyLarge = DiditTypography.body,
        bodyMedium = DiditTypography.caption,
        bodySmall = DiditTypography.smallCaption,
        labelLarge = DiditTypography.button,
        labelMedium = DiditTypography.stepLabel,
        labelSmall = DiditTypography.smallCaption,
    )

    // A null configuration falls back to the device locale.
    val locale = DiditSdk.configuration?.languageLocale ?: SupportedLanguage.fromDeviceLocale()
    val layoutDirection = if (locale.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr

    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
    ) {
        // Provided inside MaterialTheme so content sees both the theme and this direction,
        // overriding the system direction; with Rtl, Start and End padding and alignment mirror.
        CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
            content()
        }
    }
}
