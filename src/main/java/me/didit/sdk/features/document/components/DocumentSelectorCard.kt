/*
 * Draws the rows of the document selection: a card per document type, and the chosen country with
 * an optional change link. Both share the button corner radius, a faint surface2 fill and the same
 * padding and spacing. Selection is shown only by border and tint, while the state and the tap
 * handling stay with the caller.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** A document type to choose, outlined in the button colour when [isSelected]. */
@Composable
fun DocumentSelectorCard(
    documentType: DocumentType,
    isSelected: Boolean,
    onClick: () -> Unit,
    countryCode: String? = null,
) {
    // One shape both clips the fill and draws the border, so the outline follows the rounded
    // corners.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // Modifier order matters. Clipping before the background and clickable keeps the fill and
    // ripple inside the corners. Padding comes last, so the whole card, padding included, is
    // tappable. Unselected, the 1 dp border is surface2 at full alpha around the same colour at
    // 0.4.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = DiditDimensions.documentCardHeight)
            .clip(shape)
            .background(ThemeManager.surface2.copy(alpha = 0.4f))
            .border(if (isSelected) 2.dp else 1.dp, if (isSelected) ThemeManager.button1 else ThemeManager.surface2, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        // The icon is decorative and has no content description; the text beside it names the
        // type.
        Icon(
            painter = painterResource(documentType.iconResId),
            contentDescription = null,
            modifier = Modifier.size(DiditDimensions.iconLarge),
            tint = if (isSelected) ThemeManager.button1 else ThemeManager.primary,
        )
        // The weight takes the width left after the icon, so a long name wraps within the row.
        Text(
            text = stringResource(documentType.stringResId),
            modifier = Modifier.weight(1f),
            style = DiditTypography.bodyMedium,
            color = ThemeManager.primary,
        )
    }
}

/** The chosen country with its flag; a "change" link when [canChange]. */
@Composable
fun SelectedCountryView(country: Country, canChange: Boolean, onClick: () -> Unit) {
    // When the country cannot change, clickable is disabled rather than removed, so taps never
    // reach onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2.copy(alpha = 0.4f))
            .clickable(enabled = canChange, onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        RemoteFlagView(country.code)
        // The weight pushes the change link to the row's end.
        Text(text = country.name, modifier = Modifier.weight(1f), style = DiditTypography.bodyMedium, color = ThemeManager.primary)
        // The link is plain text. The tap is handled by the whole row, which is enabled by the
        // same canChange flag.
        if (canChange) {
            Text(text = stringResource(R.string.document_change_country), style = DiditTypography.caption, color = ThemeManager.button1)
        }
    }
}
