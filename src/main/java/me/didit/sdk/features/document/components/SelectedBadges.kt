/*
 * Renders read-only summary badges for a chosen country, an identity document type or a
 * proof-of-address document type. Each public composable resolves a localized label, a title and a
 * 24dp icon, then hands them to one private layout: an uppercase caption above a rounded, filled
 * pill holding the icon and the title. Colors and spacing come from ThemeManager and
 * DiditDimensions, so all three badges look alike.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The caller's modifier goes on the outer Column with fillMaxHeight, so the badge stretches to its
 * parent's height bound. The pill's weight(1f) then gives it all the height left after the caption
 * and spacer, so badges side by side line up.
 */
@Composable
private fun SelectedInfoBadge(
    label: String,
    title: String,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxHeight(),
    ) {
        // The label is uppercased at render time, so the string resources can be written in any
        // case.
        Text(
            text = label.uppercase(),
            style = DiditTypography.smallCaption,
            color = ThemeManager.surface1,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXS))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(ThemeManager.radiusButton))
                .background(ThemeManager.surface2)
                .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Unweighted children are measured first, so the icon keeps its size. The title's
            // weight(1f) takes only the remaining width, keeping a long name inside the pill.
            icon()
            Spacer(modifier = Modifier.size(DiditDimensions.spacingMD))
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = DiditTypography.bodyMedium,
                color = ThemeManager.pillText,
            )
        }
    }
}

/**
 * The flag is loaded through RemoteFlagView from country.code. The title is country.name as given,
 * not a string resource.
 */
@Composable
fun SelectedCountryBadge(country: Country, modifier: Modifier = Modifier) {
    SelectedInfoBadge(
        label = stringResource(me.didit.sdk.R.string.document_country_label),
        title = country.name,
        modifier = modifier,
        icon = {
            RemoteFlagView(country.code, modifier = Modifier.size(24.dp))
        },
    )
}

/**
 * The title and icon come from the DocumentType's resource ids. The icon is tinted pillText to
 * match the title, and its null contentDescription leaves the title text to describe it.
 */
@Composable
fun SelectedDocumentBadge(documentType: DocumentType, countryCode: String? = null, modifier: Modifier = Modifier) {
    SelectedInfoBadge(
        label = stringResource(me.didit.sdk.R.string.document_type_label),
        title = stringResource(documentType.stringResId),
        modifier = modifier,
        icon = {
            Icon(
                painter = painterResource(documentType.iconResId),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = ThemeManager.pillText,
            )
        },
    )
}

/**
 * This mirrors the identity document badge, but the title comes from the POADocumentType's
 * displayNameResId. It reuses the same document type label.
 */
@Composable
fun SelectedPoaDocumentBadge(documentType: POADocumentType, modifier: Modifier = Modifier) {
    SelectedInfoBadge(
        label = stringResource(me.didit.sdk.R.string.document_type_label),
        title = stringResource(documentType.displayNameResId),
        modifier = modifier,
        icon = {
            Icon(
                painter = painterResource(documentType.iconResId),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = ThemeManager.pillText,
            )
        },
    )
}
