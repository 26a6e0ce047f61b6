package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

// This part of the KeyPersonEditor file holds the entity tab and role chip composables,
// plus small helpers that write values into the editor's state holders.

private val PILL_SHAPE = RoundedCornerShape(50)

// MARK: - Entity Tab

@Composable
private fun EntityTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background and clickable so the fill and the press ripple stay inside the
    // pill. Padding comes after clickable, so the padded area also takes taps. The caller's
    // modifier is applied first, ahead of the clip.
    Box(
        modifier = modifier
            .clip(PILL_SHAPE)
            .background(if (selected) ThemeManager.background else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // An unselected tab drops its fill and dims its label to 60% alpha, so the selected tab
        // stands out.
        Text(
            text = label,
            color = if (selected) ThemeManager.button1
            else ThemeManager.pillText.copy(alpha = 0.6f),
            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
        )
    }
}

// MARK: - Role Chip

@Composable
private fun RoleChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Unlike EntityTab, this chip takes no modifier, so its size and spacing come only from this
    // fixed padding.
    Box(
        modifier = Modifier
            .clip(PILL_SHAPE)
            .background(if (selected) ThemeManager.button1 else ThemeManager.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            text = label,
            color = if (selected) ThemeManager.buttonText1 else ThemeManager.pillText,
            style = DiditTypography.caption.copy(fontWeight = FontWeight.Medium),
        )
    }
}

// MARK: - Helpers

internal fun updateState13(state: MutableState<String>, newValue: String) { state.value = newValue }
private fun updateState10(state: MutableState<String>, newValue: String) { state.value = newValue }
private fun updateState7(state: MutableState<String>, newValue: String) { state.value = newValue }
/**
 * Writing floatValue keeps the value a primitive float instead of boxing it.
 */
private fun updateFloatState36(state: MutableFloatState, newValue: Float) { state.floatValue = newValue }
private fun updateState16(state: MutableState<String>, newValue: String) { state.value = newValue }
/**
 * The whole map is replaced, never merged into the old one.
 */
internal fun updateMapState28(state: MutableState<Map<String, String>>, newValue: Map<String, String>) { state.value = newValue }
private fun updateState19(state: MutableState<String>, newValue: String) { state.value = newValue }
private fun updateState39(state: MutableState<String>, newValue: String) { state.value = newValue }
private fun updateState22(state: MutableState<String>, newValue: String) { state.value = newValue }
private fun updateState4(state: MutableState<String>, newValue: String) { state.value = newValue }
