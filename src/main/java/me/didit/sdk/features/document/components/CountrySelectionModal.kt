/*
 * Fills the shared searchable sheet with countries. A query matches a country by name, alpha-2
 * code or code, and the highlighted row is drawn bold.
 */
package me.didit.sdk.features.document.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SearchableListSheet
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * A searchable list of [countries]. Picking one reports it and closes the sheet; the selected (or
 * else the preselected) country is highlighted.
 */
@Composable
fun CountrySelectionModal(
    countries: List<Country>,
    selectedCountry: Country?,
    onCountrySelected: (Country) -> Unit,
    onDismiss: () -> Unit,
    preselectedCountry: Country? = null,
) {
    // An explicit selection wins over the preselection; when both are null, no row is highlighted.
    val highlighted = selectedCountry ?: preselectedCountry
    // Rows are keyed and compared by code, so a different Country instance with the same code is
    // still highlighted. A blank query keeps every country. Names match by substring, but codes
    // only as a whole, so "es" matches an alpha-2 of ES and every name containing "es".
    SearchableListSheet(
        items = countries,
        key = { it.code },
        matches = { country, query ->
            query.isBlank() || country.name.contains(query, ignoreCase = true) ||
                country.alpha2Code.equals(query, ignoreCase = true) || country.code.equals(query, ignoreCase = true)
        },
        isSelected = { it.code == highlighted?.code },
        onSelected = onCountrySelected,
        onDismiss = onDismiss,
    ) { country, selected ->
        RemoteFlagView(country.alpha2Code)
        // The sheet passes each row's selected flag from isSelected, so only the highlighted
        // country is bold.
        Text(
            text = country.name,
            style = DiditTypography.body,
            color = ThemeManager.primary,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
