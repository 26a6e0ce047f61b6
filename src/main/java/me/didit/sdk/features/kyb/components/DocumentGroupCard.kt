/*
 * Draws the KYB documents step's cards: one card per document group, whose badge, opacity and
 * background follow its GroupState, and a card listing the session's document rules.
 * getDocumentGroupLabel turns snake- or kebab-case keys into sentence-case text, and the group
 * card uses it to name each accepted document type. Colours, radii and spacing come from
 * ThemeManager and DiditDimensions, so both cards follow the theme.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Where a document group stands: uploaded, the one to upload now, or waiting for the ones before it. */
enum class GroupState { COMPLETED, ACTIVE, LOCKED }

/** A readable name for a document group or type key: "certificate_of_incorporation" -> "Certificate of incorporation". */
fun getDocumentGroupLabel(group: String): String =
    group.replace('_', ' ').replace('-', ' ').trim().replaceFirstChar { it.uppercase() }

/**
 * One document group of the KYB documents step: its number (or a tick or lock), [label] and the
 * document types [subtypeConfig] accepts for [groupKey]; [countryCode] flags the issuing country.
 */
@Composable
fun DocumentGroupCard(
    label: String,
    groupKey: String,
    subtypeConfig: Map<String, List<String>>?,
    index: Int,
    state: GroupState,
    countryCode: String?,
) {
    // A null config, or one without this group's key, gives an empty list, which hides the
    // accepted-types line.
    val accepted = subtypeConfig?.get(groupKey).orEmpty()
    // A locked row is drawn at half opacity, and only the active row gets the full surface2
    // background; completed and locked rows get it at 40% alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (state == GroupState.LOCKED) 0.5f else 1f)
            .background(
                if (state == GroupState.ACTIVE) ThemeManager.surface2 else ThemeManager.surface2.copy(alpha = 0.4f),
                RoundedCornerShape(ThemeManager.radiusPanel),
            )
            .padding(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        // The 28dp round badge is filled with button1 only for a completed group; the other states
        // sit on the plain background colour.
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(if (state == GroupState.COMPLETED) ThemeManager.button1 else ThemeManager.background, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The when covers all three GroupState values, so a new state added to the enum must
            // get a badge here.
            when (state) {
                GroupState.COMPLETED -> Icon(Icons.Filled.Check, null, tint = ThemeManager.buttonText1, modifier = Modifier.size(16.dp))
                GroupState.LOCKED -> Icon(Icons.Filled.Lock, null, tint = ThemeManager.surface1, modifier = Modifier.size(14.dp))
                // The index is zero-based, so the first group (index 0) shows "1".
                GroupState.ACTIVE -> Text("${index + 1}", color = ThemeManager.primary, style = DiditTypography.caption)
            }
        }
        // The weight gives the text column all the width left over, which keeps the flag at the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(text = label, color = ThemeManager.primary, style = DiditTypography.body.copy(fontWeight = FontWeight.Medium))
            if (accepted.isNotEmpty()) {
                // Each accepted key is made readable and the results are joined with ", " before
                // going into the format string, e.g. ["passport", "id_card"] becomes "Passport, Id
                // card".
                Text(
                    text = stringResource(R.string.kyb_documents_group_accepted, accepted.joinToString(", ") { getDocumentGroupLabel(it) }),
                    color = ThemeManager.surface1,
                    style = DiditTypography.caption,
                )
            }
        }
        // A null or blank country code shows no flag, and the column widens to fill that space.
        if (!countryCode.isNullOrBlank()) RemoteFlagView(countryCode, 20.dp)
    }
}

/** The session's rules for the KYB documents, one line each; nothing when there are none. */
@Composable
fun DocumentRequirementsCard(requirements: List<String>?) {
    // With no rules, nothing is drawn, not even the spacer below the card.
    if (requirements.isNullOrEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeManager.button1.copy(alpha = 0.1f), RoundedCornerShape(ThemeManager.radiusPanel))
            .padding(DiditDimensions.spacingMD),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
    ) {
        Text(
            text = stringResource(R.string.kyb_documents_requirements_title),
            color = ThemeManager.primary,
            style = DiditTypography.body.copy(fontWeight = FontWeight.SemiBold),
        )
        // Each rule is shown on its own line behind a bullet, in the order given.
        requirements.forEach { line ->
            Text(text = "• $line", color = ThemeManager.secondary, style = DiditTypography.caption)
        }
    }
    // The spacer is emitted after the card in the caller's layout, so the gap below appears only
    // when the card does.
    Spacer(Modifier.height(DiditDimensions.spacingLG))
}
