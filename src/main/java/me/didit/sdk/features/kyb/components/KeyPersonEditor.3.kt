package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

// ── Sub-views ────────────────────────────────────────────────────────────────

// Button showing the chosen nationality (flag and name) with a dropdown arrow.
@Composable
private fun NationalityPickerButton(
    country: Country?,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight(1f) gives this row all width left over after the arrow, keeping the arrow
        // pinned at the end whatever the name length.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no country there is no flag, and the text falls back to the placeholder.
            if (country != null) {
                // Locale.ROOT keeps the lowercasing independent of the device locale, so a Turkish
                // locale cannot turn "I" into a dotless "ı" in the code passed to the flag view.
                RemoteFlagView(country.alpha2Code.lowercase(Locale.ROOT), 20.dp)
            }
            Text(
                text = country?.name ?: "Select country",
                style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
                color = ThemeManager.pillText,
                maxLines = 1,
            )
        }
        Icon(
            Icons.Default.KeyboardArrowDown,
            contentDescription = null,
            tint = ThemeManager.pillText,
            modifier = Modifier
                .padding(start = 12.dp)
                .size(20.dp),
        )
    }
}

// Uppercases the first character, leaving the rest unchanged.
private fun String.capitalize(): String {
    if (isEmpty()) return this
    // uppercase() returns a String because some characters uppercase to several, e.g. "ß" becomes
    // "SS".
    return replaceFirstChar { if (it.isLowerCase()) it.uppercase() else it.toString() }
}
