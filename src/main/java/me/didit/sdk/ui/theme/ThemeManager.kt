package me.didit.sdk.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import me.didit.sdk.models.session.WhiteLabelConfig

/**
 * Theme tokens read by every screen. They start from [DiditColors] and [DiditDimensions] and a
 * white-label customization replaces the colours it carries. Values are Compose state, so screens
 * already shown recompose when a customization arrives.
 */
object ThemeManager {
    var background by mutableStateOf(DiditColors.background); private set
    var onBackground by mutableStateOf(DiditColors.onBackground); private set
    var primary by mutableStateOf(DiditColors.primary); private set
    var secondary by mutableStateOf(DiditColors.secondary); private set
    var button1 by mutableStateOf(DiditColors.button1); private set
    var buttonText1 by mutableStateOf(DiditColors.buttonText1); private set
    var button2 by mutableStateOf(DiditColors.button2); private set
    var buttonText2 by mutableStateOf(DiditColors.buttonText2); private set
    var panel by mutableStateOf(DiditColors.panel); private set
    var pillText by mutableStateOf(DiditColors.pillText); private set
    var placeholder by mutableStateOf(DiditColors.gray400); private set
    var surface1 by mutableStateOf(DiditColors.gray500); private set
    var surface2 by mutableStateOf(DiditColors.gray200); private set
    var semanticError by mutableStateOf(DiditColors.error); private set

    var radiusButton: Dp by mutableStateOf(DiditDimensions.radiusButton); private set
    var radiusPanel: Dp by mutableStateOf(DiditDimensions.radiusPanel); private set

    /** Takes every colour [config] carries; the others keep their current value. */
    fun applyWhiteLabel(config: WhiteLabelConfig) {
        config.backgroundColor?.let { background = it }
        config.textColor?.let { primary = it; onBackground = it; pillText = it }
        config.secondaryTextColor?.let { secondary = it; placeholder = it }
        config.primaryColor?.let { button1 = it; panel = it }
        config.primaryTextColor?.let { buttonText1 = it }
        config.secondaryColor?.let { button2 = it }
        config.secondaryButtonTextColor?.let { buttonText2 = it }
        config.borderColor?.let { surface1 = it; surface2 = it }
        config.errorColor?.let { semanticError = it }
    }
}
