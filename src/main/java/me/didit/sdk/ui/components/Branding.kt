package me.didit.sdk.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The logo: a plain placeholder shape. [useThemeTint] draws it in the theme's text colour,
 * [animated] makes it pulse.
 */
@Composable
fun AppLogo(
    modifier: Modifier = Modifier,
    useThemeTint: Boolean = false,
    animated: Boolean = false,
    height: Dp = DiditDimensions.logoHeight,
) {
    val alpha = if (animated) {
        rememberInfiniteTransition(label = "logo").animateFloat(
            initialValue = 1f,
            targetValue = 0.5f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
            label = "logoAlpha",
        ).value
    } else {
        1f
    }
    Box(
        modifier
            .alpha(alpha)
            .height(height)
            .width(height * 3)
            .background(
                if (useThemeTint) ThemeManager.primary else DiditColors.button1,
                RoundedCornerShape(DiditDimensions.radiusSmall),
            )
    )
}

/** "Powered by" and the logo, at the foot of each screen. */
@Composable
fun PoweredByView(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
    ) {
        Text(text = "Powered by", style = DiditTypography.smallCaption, color = ThemeManager.secondary)
        AppLogo(useThemeTint = true, height = DiditDimensions.iconSmall)
    }
}
