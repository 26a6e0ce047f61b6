package me.didit.sdk.features.phone.components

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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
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
    var query by remember { mutableStateOf("") }
    val entries = remember(countries) {
        countries.mapNotNull { code ->
            CountryUtils.alpha2ToCallingCode(code)?.let { Triple(code.uppercase(Locale.ROOT), Locale("", code).displayCountry, it) }
        }.sortedBy { it.second }
    }
    val needle = query.trim().removePrefix("+")
    val shown = entries.filter { (code, name, calling) ->
        needle.isEmpty() || name.contains(needle, ignoreCase = true) || code.equals(needle, ignoreCase = true) ||
            calling.startsWith(needle)
    }
    SdkBottomSheet(onDismiss = onDismiss) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = DiditDimensions.spacingLG),
            singleLine = true,
            placeholder = { Text(stringResource(R.string.kyb_picker_search)) },
        )
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).padding(DiditDimensions.spacingLG)) {
            items(shown, key = { it.first }) { (code, name, calling) ->
                val selected = code.equals(selectedAlpha2Code, ignoreCase = true)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (selected) ThemeManager.surface2 else ThemeManager.background,
                            RoundedCornerShape(ThemeManager.radiusButton),
                        )
                        .clickable {
                            onCountrySelected(code)
                            onDismiss()
                        }
                        .padding(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                ) {
                    RemoteFlagView(code, 20.dp)
                    Text(
                        text = name,
                        style = DiditTypography.body,
                        color = ThemeManager.primary,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.weight(1f),
                    )
                    Text(text = "+$calling", style = DiditTypography.body, color = ThemeManager.secondary)
                }
            }
        }
    }
}
