/*
 * Lets the user see and change a US state: a button that names the state chosen by code, and a
 * searchable sheet over UsState.all. Both look states up by code without regard to case; the
 * caller owns the chosen code and opens or closes the sheet.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.kyb.UsState
import me.didit.sdk.ui.components.SearchableListSheet
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Shows the chosen US state (by [selectedCode]) and opens the state list; locked when not [enabled]. */
@Composable
fun UsStateSelectorButton(
    selectedCode: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // The code is matched without regard to case; an empty or unknown code gives null, and the
    // prompt text is shown instead.
    val state = UsState.fromCode(selectedCode)
    // When disabled the row is still shown, but clicks are ignored.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeManager.surface2, RoundedCornerShape(ThemeManager.radiusButton))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chosen state is shown in pillText, the prompt in the dimmer secondary colour.
        Text(
            text = state?.name ?: stringResource(R.string.kyb_search_select_state),
            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
            color = if (state != null) ThemeManager.pillText else ThemeManager.secondary,
            modifier = Modifier.weight(1f),
        )
        // The down arrow shows only when the button can be clicked.
        if (enabled) {
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = ThemeManager.pillText,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/** A searchable list of US states. Picking one reports it and closes the sheet. */
@Composable
fun UsStateSelectionModal(
    selectedState: String,
    onStateSelected: (UsState) -> Unit,
    onDismiss: () -> Unit,
) {
    // A blank query keeps every state; otherwise a state matches on part of its name or on its
    // exact code after trimming. For "ca", California matches by code and North and South Carolina
    // by name. Rows are keyed and marked selected by code, ignoring case.
    SearchableListSheet(
        items = UsState.all,
        key = { it.code },
        matches = { state, query ->
            query.isBlank() || state.name.contains(query, ignoreCase = true) || state.code.equals(query.trim(), ignoreCase = true)
        },
        isSelected = { it.code.equals(selectedState, ignoreCase = true) },
        onSelected = onStateSelected,
        onDismiss = onDismiss,
    ) { state, selected ->
        Text(
            text = state.name,
            style = DiditTypography.body,
            color = ThemeManager.primary,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
