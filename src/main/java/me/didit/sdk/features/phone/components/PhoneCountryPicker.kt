/*
 * Lets the user pick a phone prefix: each given alpha-2 code is turned into an upper-case code, a
 * display name and a calling code, and the list is sorted by name. The search matches names, exact
 * codes or calling-code prefixes, and only the alpha-2 code goes back to the caller.
 */
package me.didit.sdk.features.phone.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SearchableListSheet
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * A searchable list of [countries] (alpha-2) with their calling codes, for a phone prefix.
 * Picking one reports its alpha-2 code and closes the sheet.
 */
@Composable
fun PhoneCountryPicker(
    countries: List<String>,
    selectedAlpha2Code: String,
    onCountrySelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Rebuilt only when the countries list changes. Codes with no calling code are dropped, and
    // names come from the device locale, which sets the sort order.
    val entries = remember(countries) {
        countries.mapNotNull { code ->
            CountryUtils.alpha2ToCallingCode(code)?.let { Triple(code.uppercase(Locale.ROOT), Locale("", code).displayCountry, it) }
        }.sortedBy { it.second }
    }
    // The query is trimmed and a leading "+" removed, so "+34" matches calling codes that start
    // with "34"; an empty query keeps every country.
    SearchableListSheet(
        items = entries,
        key = { it.first },
        matches = { (code, name, calling), query ->
            val needle = query.trim().removePrefix("+")
            needle.isEmpty() || name.contains(needle, ignoreCase = true) || code.equals(needle, ignoreCase = true) ||
                calling.startsWith(needle)
        },
        isSelected = { it.first.equals(selectedAlpha2Code, ignoreCase = true) },
        onSelected = { onCountrySelected(it.first) },
        onDismiss = onDismiss,
    ) { (code, name, calling), selected ->
        RemoteFlagView(code, 20.dp)
        // The weighted name pushes the calling code to the row's end.
        Text(
            text = name,
            style = DiditTypography.body,
            color = ThemeManager.primary,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
        )
        // Calling codes are stored without "+", which is added only for display.
        Text(text = "+$calling", style = DiditTypography.body, color = ThemeManager.secondary)
    }
}
