/*
 * Draws one short note as a full-width rounded panel, with a grey info icon before the text.
 * Sizes, spacing and colours come from the theme, and the icon is centred on the text's height.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** A short requirement on a panel, behind an info icon. */
@Composable
fun InfoNote(text: String) {
    // The clip comes before the background, so the panel colour is drawn with rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusPanel))
            .background(ThemeManager.panel)
            .padding(DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Having no content description makes the icon decorative, so screen readers read only the
        // text.
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(DiditDimensions.iconMedium),
            tint = ThemeManager.secondary,
        )
        // The text wraps inside what the icon leaves of the row.
        Text(text = text, style = DiditTypography.caption, color = ThemeManager.secondary)
    }
}
