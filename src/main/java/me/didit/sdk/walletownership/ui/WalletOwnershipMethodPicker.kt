/*
 * Renders wallet ownership proof methods as tappable rows and reports the chosen one through a
 * callback. Three lookups map each WalletProofMethod to an icon, a localized name and a localized
 * description. The picker calls all three for every row. As a ColumnScope extension it must run
 * inside a Column. It shows a heading, then one row per list entry in the given order, and keeps
 * no state of its own.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.WalletProofMethod

/**
 * The when has no else branch, so a new WalletProofMethod value stops compilation here until it
 * gets an icon; the two string lookups below work the same way.
 */
private fun methodIcon(method: WalletProofMethod): ImageVector = when (method) {
    WalletProofMethod.MESSAGE_SIGNING -> Icons.Filled.Edit
    WalletProofMethod.SATOSHI_TEST -> Icons.Filled.Star
    WalletProofMethod.SCREENSHOT -> Icons.Filled.Info
    WalletProofMethod.SELF_DECLARATION -> Icons.Filled.Person
}

/**
 * Internal rather than private, so other code in the module can show the same name; it must be
 * called during composition because stringResource reads the current resources.
 */
@Composable
internal fun methodName(method: WalletProofMethod): String = stringResource(
    when (method) {
        WalletProofMethod.MESSAGE_SIGNING -> R.string.wallet_ownership_method_message_signing_name
        WalletProofMethod.SATOSHI_TEST -> R.string.wallet_ownership_method_satoshi_name
        WalletProofMethod.SCREENSHOT -> R.string.wallet_ownership_method_screenshot_name
        WalletProofMethod.SELF_DECLARATION -> R.string.wallet_ownership_method_self_declaration_name
    }
)

@Composable
private fun methodDescription(method: WalletProofMethod): String = stringResource(
    when (method) {
        WalletProofMethod.MESSAGE_SIGNING -> R.string.wallet_ownership_method_message_signing_desc
        WalletProofMethod.SATOSHI_TEST -> R.string.wallet_ownership_method_satoshi_desc
        WalletProofMethod.SCREENSHOT -> R.string.wallet_ownership_method_screenshot_desc
        WalletProofMethod.SELF_DECLARATION -> R.string.wallet_ownership_method_self_declaration_desc
    }
)

@Composable
internal fun ColumnScope.WalletOwnershipMethodPicker(
    methods: List<WalletProofMethod>,
    onSelect: (WalletProofMethod) -> Unit,
) {
    WalletOwnershipEyebrow(stringResource(R.string.wallet_ownership_picker_title), Modifier.fillMaxWidth())

    // An empty list leaves only the heading. A repeated method gives repeated rows that call
    // onSelect with the same value. Each row's click lambda captures its own method.
    for (method in methods) {
        // The clickable sits after the border and before the padding, so the ripple and touch area
        // cover the whole bordered row, including the 14 dp inset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                .clickable { onSelect(method) }
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(ThemeManager.surface2, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription marks the icon as decorative; the name text next to it
                // is what accessibility services read.
                Icon(
                    imageVector = methodIcon(method),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ThemeManager.primary,
                )
            }
            // weight(1f) gives the text the width left after the 36 dp icon box and the trailing
            // arrow, so long descriptions wrap instead of pushing the arrow out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = methodName(method),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = ThemeManager.primary,
                )
                Text(
                    text = methodDescription(method),
                    fontSize = 12.sp,
                    color = ThemeManager.secondary,
                )
            }
            // The AutoMirrored arrow points left in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = ThemeManager.secondary,
            )
        }
    }
}
