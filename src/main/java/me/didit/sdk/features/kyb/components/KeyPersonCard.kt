/*
 * Draws one KYB party as a row: an optional nationality flag, its name, a details line and edit
 * and remove buttons that pass clicks straight to the caller. The shown name and the details are
 * worked out from the KybKeyPersonInput before anything is drawn. A red border appears only when
 * the caller passes invalid.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** One listed party: name, role, ownership and nationality, with edit and remove; [invalid] marks it red. */
@Composable
fun KeyPersonCard(
    person: KybKeyPersonInput,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    invalid: Boolean = false,
) {
    // Only entityType "company" uses companyName; any other value, null included, uses fullName,
    // and a null name becomes an empty string.
    val name = (if (person.entityType == "company") person.companyName else person.fullName).orEmpty()
    // Nulls are dropped before joining: a blank or null role and an ownership of null or 0 or less
    // are left out, so with neither the line is empty and hidden. Ownership is cut, not rounded:
    // 25.7 shows as "25%". roleLabel gives a string resource id for the role.
    val details = listOfNotNull(
        person.role?.takeIf { it.isNotBlank() }?.let { stringResource(roleLabel(it)) },
        person.ownershipPercent?.takeIf { it > 0.0 }?.let { "${it.toInt()}%" },
    ).joinToString(" · ")
    // The background and the border share one shape so their corners match.
    val shape = RoundedCornerShape(ThemeManager.radiusPanel)
    // The border is always there and is only transparent when the party is valid. The padding
    // leaves out the end, so the icon buttons reach the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeManager.surface2.copy(alpha = 0.5f), shape)
            .border(1.dp, if (invalid) ThemeManager.semanticError else Color.Transparent, shape)
            .padding(start = DiditDimensions.spacingMD, top = DiditDimensions.spacingXS, bottom = DiditDimensions.spacingXS),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    ) {
        // The flag shows only for a non-blank nationality.
        person.nationality?.takeIf { it.isNotBlank() }?.let { RemoteFlagView(it, 20.dp) }
        // The weighted column takes the width the flag and buttons leave.
        Column(Modifier.weight(1f)) {
            Text(
                text = name,
                color = ThemeManager.primary,
                style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
            )
            if (details.isNotEmpty()) {
                Text(text = details, color = ThemeManager.surface1, style = DiditTypography.caption)
            }
        }
        IconButton(onClick = onEdit) {
            // The description puts the party's name into the string, so each edit button is told
            // apart for accessibility.
            Icon(
                Icons.Filled.Edit,
                contentDescription = stringResource(R.string.kyb_key_people_edit, name),
                tint = ThemeManager.pillText,
                modifier = Modifier.size(18.dp),
            )
        }
        IconButton(onClick = onRemove) {
            // The remove icon is tinted with the error colour and its description also carries the
            // party's name.
            Icon(
                Icons.Filled.Delete,
                contentDescription = stringResource(R.string.kyb_key_people_remove, name),
                tint = ThemeManager.semanticError,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
