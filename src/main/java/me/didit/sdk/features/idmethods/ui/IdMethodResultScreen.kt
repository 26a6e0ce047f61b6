/*
 * Draws the ID-methods screens that show a single message with actions. IdMethodResultScreen picks
 * the icon tint from the tone and decides which of its two optional actions gets the filled
 * button. It then passes title, text, note and buttons to IdMethodMessageLayout. That layout
 * stacks the step header, a message block centred between spacers, and a bottom column of buttons
 * followed by the branding. The wallet screens in this package use the same layout.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** How serious a method's result is: worth another try, or the end of that method. */
enum class MethodResultTone { WARNING, DANGER }

/**
 * The result of a method that did not go through: title, description, an optional attempts line,
 * the primary action (shown when it has both label and action) and the fallback below it.
 */
@Composable
fun IdMethodResultScreen(
    tone: MethodResultTone,
    title: String,
    description: String,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    modifier: Modifier = Modifier,
    attemptsHint: String? = null,
    primaryLabel: String? = null,
    onPrimary: (() -> Unit)? = null,
    fallbackLabel: String? = null,
    onFallback: (() -> Unit)? = null,
) {
    // An action counts only when both its label and its callback are given; a label without a
    // callback, or the reverse, shows no button.
    val hasPrimary = primaryLabel != null && onPrimary != null
    // The tone only changes the icon colour: DANGER uses the theme's error colour and WARNING the
    // fixed warning colour. Title, text and buttons look the same for both.
    IdMethodMessageLayout(
        currentFeatureIndex = currentFeatureIndex,
        totalFeatures = totalFeatures,
        onClose = onClose,
        modifier = modifier,
        title = title,
        description = description,
        note = attemptsHint,
        icon = {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(DiditDimensions.iconHuge),
                tint = if (tone == MethodResultTone.DANGER) ThemeManager.semanticError else DiditColors.warning,
            )
        },
    ) {
        if (hasPrimary) {
            // The !! are needed because the null checks live in hasPrimary, which the compiler
            // cannot carry over as a smart cast. hasPrimary being true means neither value is null
            // here.
            PrimaryButton(text = primaryLabel!!, onClick = onPrimary!!, modifier = Modifier.fillMaxWidth())
        }
        // Buttons go primary first, then fallback, so the screen never shows more than one filled
        // button. If neither action is complete, the bottom column holds only the branding.
        if (fallbackLabel != null && onFallback != null) {
            // The fallback is the main action when there is no other.
            if (hasPrimary) {
                SecondaryButton(text = fallbackLabel, onClick = onFallback, modifier = Modifier.fillMaxWidth())
            } else {
                PrimaryButton(text = fallbackLabel, onClick = onFallback, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * The layout of the ID-methods screens that say one thing: the step header, a centred icon,
 * title, description and note, and the [buttons] at the bottom above the branding.
 */
@Composable
internal fun IdMethodMessageLayout(
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    modifier: Modifier,
    title: String,
    description: String,
    note: String? = null,
    onBack: (() -> Unit)? = null,
    icon: @Composable () -> Unit,
    buttons: @Composable ColumnScope.() -> Unit,
) {
    ScreenContainer(modifier = modifier) {
        // The header gets the index plus one, so index 0 reads as step 1 of totalFeatures. None of
        // the screens in these files pass onBack, so it stays null for them.
        FeatureStepsHeader(currentFeatureIndex + 1, totalFeatures, onBack = onBack, onClose = onClose)

        // This spacer and the one after the message share the free height equally. That keeps the
        // message block midway between header and buttons when there is room.
        Spacer(Modifier.weight(1f))

        Column(
            modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is a slot: a tinted icon on the result and launch screens, a progress
            // spinner on the waiting screen.
            icon()
            Text(
                text = title,
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                text = description,
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // A null note adds no line and no extra spacing. An empty string would still add a
            // spaced, blank Text.
            note?.let {
                Text(text = it, style = DiditTypography.caption, color = ThemeManager.secondary, textAlign = TextAlign.Center)
            }
        }

        Spacer(Modifier.weight(1f))

        // Buttons are spaced more tightly (MD) than the message block (LG).
        Column(
            modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            buttons()
            // The branding is drawn after the caller's buttons, so it is always the last item on
            // screens built on this layout.
            PoweredByView()
        }
    }
}
