package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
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
    var query by remember { mutableStateOf("") }
    val highlighted = selectedCountry ?: preselectedCountry
    val shown = countries.filter {
        query.isBlank() || it.name.contains(query, ignoreCase = true) || it.alpha2Code.equals(query, ignoreCase = true) ||
            it.code.equals(query, ignoreCase = true)
    }
    SdkBottomSheet(onDismiss = onDismiss) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = DiditDimensions.spacingLG),
            singleLine = true,
            placeholder = { Text("Search") },
        )
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).padding(DiditDimensions.spacingLG)) {
            items(shown, key = { it.code }) { country ->
                val isHighlighted = country.code == highlighted?.code
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (isHighlighted) ThemeManager.surface2 else ThemeManager.background,
                            RoundedCornerShape(ThemeManager.radiusButton),
                        )
                        .clickable {
                            onCountrySelected(country)
                            onDismiss()
                        }
                        .padding(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                ) {
                    RemoteFlagView(country.alpha2Code)
                    Text(
                        text = country.name,
                        style = DiditTypography.body,
                        color = ThemeManager.primary,
                        fontWeight = if (isHighlighted) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
