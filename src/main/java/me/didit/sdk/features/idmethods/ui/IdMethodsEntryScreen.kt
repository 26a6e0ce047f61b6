/*
 * Lists the ways to verify for one country and reports the picked one through a single callback.
 * IdMethodsEntryScreen lays out a scrolling column of title, country row and one labelled section
 * per MethodGroup, with the branding below the scroll area. MethodOptionTile turns each option
 * into a tile: document options reuse the document card, while lookup and wallets use MethodTile.
 * groupTitle maps a group's method to its section heading. No selection is kept here; every tap
 * goes straight to onSelect.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.document.components.DocumentSelectorCard
import me.didit.sdk.features.document.components.SelectedCountryView
import me.didit.sdk.features.idmethods.IdVerificationMethod
import me.didit.sdk.features.idmethods.MethodGroup
import me.didit.sdk.features.idmethods.MethodOption
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SectionLabel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The ways to verify in [countryCode], one section per group; a tap on a tile goes to [onSelect].
 * Coming-soon wallets are shown but cannot be picked. [isWalletPicker] titles the screen as the
 * choice of a wallet when wallets are all there is.
 */
@Composable
fun IdMethodsEntryScreen(
    groups: List<MethodGroup>,
    countryCode: String,
    isWalletPicker: Boolean,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onChangeCountry: (() -> Unit)?,
    onSelect: (MethodOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    ScreenContainer(modifier = modifier) {
        // Only close is wired; this screen gives the header no back action.
        FeatureStepsHeader(currentFeatureIndex + 1, totalFeatures, onClose = onClose)

        // weight(1f) gives the scroll area the height left after header and branding, so the
        // branding stays at the bottom while the list scrolls. The padding comes after
        // verticalScroll, so it scrolls along with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                // The wallet-picker flag changes only the title; the subtitle is the same either
                // way.
                Text(
                    text = stringResource(if (isWalletPicker) R.string.id_methods_wallet_picker_title else R.string.id_methods_entry_title),
                    style = DiditTypography.title,
                    color = ThemeManager.primary,
                )
                Text(
                    text = stringResource(R.string.id_methods_entry_subtitle),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                )
            }

            // If Country.fromAny cannot resolve the code, it yields null and the country row is
            // left out. The row is marked changeable only when a callback exists. Its click goes
            // through ?.invoke, so it does nothing without a callback.
            Country.fromAny(countryCode)?.let { country ->
                SelectedCountryView(country = country, canChange = onChangeCountry != null, onClick = { onChangeCountry?.invoke() })
            }

            // A separator goes before a group only when its hasPrecedingGroup flag is set. List
            // position is not checked here, so even the first group would get one if its flag were
            // true.
            groups.forEach { group ->
                if (group.hasPrecedingGroup) ButtonSeparator()
                Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                    // The section heading depends only on the group's method, so two groups with
                    // the same method would get the same title.
                    SectionLabel(text = stringResource(groupTitle(group.method)))
                    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)) {
                        // Each tile's click passes its own option, so onSelect learns which
                        // document type, lookup or wallet was tapped.
                        group.options.forEach { option -> MethodOptionTile(option, onClick = { onSelect(option) }, countryCode = countryCode) }
                    }
                }
            }
        }

        PoweredByView(modifier = Modifier.align(Alignment.CenterHorizontally).padding(DiditDimensions.spacingLG))
    }
}

/**
 * The when lists every method and has no else branch, so a new IdVerificationMethod will not
 * compile until it gets a section title here.
 */
private fun groupTitle(method: IdVerificationMethod): Int = when (method) {
    IdVerificationMethod.WALLET -> R.string.id_methods_group_wallet
    IdVerificationMethod.DOCUMENT -> R.string.id_methods_group_document
    IdVerificationMethod.ID_LOOKUP -> R.string.id_methods_group_lookup
}

@Composable
private fun MethodOptionTile(option: MethodOption, onClick: () -> Unit, countryCode: String) {
    // Document cards always get isSelected = false, because a tap calls onSelect at once instead
    // of marking a card. Lookup is always enabled. A wallet whose provider isComingSoon is
    // disabled, and its description is replaced by the coming-soon text.
    when (option) {
        is MethodOption.Document -> DocumentSelectorCard(
            documentType = option.documentType,
            isSelected = false,
            onClick = onClick,
            countryCode = countryCode,
        )
        is MethodOption.IdLookup -> MethodTile(
            icon = Icons.Filled.Badge,
            title = stringResource(R.string.id_methods_lookup_option_title),
            description = stringResource(R.string.id_methods_lookup_option_description),
            enabled = true,
            onClick = onClick,
        )
        is MethodOption.Wallet -> MethodTile(
            icon = Icons.Filled.AccountBalanceWallet,
            title = option.provider.name,
            description = stringResource(
                if (option.provider.isComingSoon) R.string.id_methods_coming_soon else R.string.id_methods_wallet_option_description
            ),
            enabled = !option.provider.isComingSoon,
            onClick = onClick,
        )
    }
}

/** A method to pick, in the look of the document cards. */
@Composable
private fun MethodTile(icon: ImageVector, title: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    // clip comes before background, border and clickable, so the fill, the outline and the touch
    // ripple all follow the rounded shape. Padding comes after clickable, so the whole tile,
    // padding included, takes the tap. When enabled is false the tile is still drawn but clickable
    // ignores taps.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = DiditDimensions.documentCardHeight)
            .clip(shape)
            .background(ThemeManager.surface2.copy(alpha = 0.4f))
            .border(1.dp, ThemeManager.surface2, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        // A disabled tile greys its icon and title with the placeholder colour; the description
        // keeps the secondary colour either way.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(DiditDimensions.iconLarge),
            tint = if (enabled) ThemeManager.primary else ThemeManager.placeholder,
        )
        // weight(1f) gives the text column the width the icon leaves, so long titles wrap inside
        // the tile.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = DiditTypography.bodyMedium, color = if (enabled) ThemeManager.primary else ThemeManager.placeholder)
            Text(text = description, style = DiditTypography.caption, color = ThemeManager.secondary)
        }
    }
}
