/*
 * Reusable Compose pieces for the wallet ownership screens: a chain badge, an address card, a
 * section eyebrow label and a label-over-value card. Both cards end with the same copy button,
 * which writes the full value to the clipboard and briefly flips its label. The address card
 * combines the badge, a middle-truncated address and that button. The badge resolves the chain
 * string through WalletChainFamily and falls back to a text chip when no family matches.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.WalletChainFamily

/**
 * A null from resolve means no known family, so this returns null and ChainBadge draws its text
 * chip instead of an image.
 */
private fun chainMark(chain: String): Int? = when (WalletChainFamily.resolve(chain)) {
    WalletChainFamily.EVM -> R.drawable.ic_chain_ethereum
    WalletChainFamily.BITCOIN -> R.drawable.ic_chain_bitcoin
    WalletChainFamily.SOLANA -> R.drawable.ic_chain_solana
    WalletChainFamily.TRON -> R.drawable.ic_chain_tron
    null -> null
}

/** Chain mark drawable, or a secondary chip for unknown chains. */
@Composable
fun ChainBadge(chain: String, size: Dp = 32.dp) {
    val mark = chainMark(chain)
    if (mark != null) {
        Image(
            painter = painterResource(mark),
            contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape),
        )
    } else {
        // The fallback chip shows up to the first three characters, uppercased. For example,
        // "polygon" shows "POL", a two-letter chain shows both letters and an empty string leaves
        // the chip blank.
        Box(
            modifier = Modifier
                .size(size)
                .background(ThemeManager.surface2, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = chain.take(3).uppercase(),
                color = ThemeManager.secondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Each button instance keeps its own copied flag. The LaunchedEffect is keyed on that flag, so it
 * starts a new reset timer whenever the flag changes.
 */
@Composable
private fun CopyIconButton(value: String) {
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // Reset the "Copied" label after a short delay.
    LaunchedEffect(copied) {
        if (copied) {
            // If the button leaves composition during this wait, Compose cancels the coroutine and
            // the label is not reset here. A second tap while the label reads "Copied" leaves the
            // flag true, so the key does not change and the first timer keeps running.
            delay(1500)
            copied = false
        }
    }
    Text(
        text = if (copied) "Copied" else "Copy",
        color = ThemeManager.button1,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clickable {
                // The full value is copied, not the truncated text shown in the card.
                clipboard.setText(AnnotatedString(value))
                copied = true
            }
            .padding(horizontal = 8.dp, vertical = 6.dp),
    )
}

/**
 * Addresses of 24 characters or fewer pass through unchanged. Longer ones keep the first 12 and
 * last 8 characters around one ellipsis. For example, a 42-character address becomes 21 characters
 * (12 + 1 + 8).
 */
private fun middleTruncate(address: String): String {
    if (address.length <= 24) return address
    return "${address.take(12)}…${address.takeLast(8)}"
}

/** Address + chain badge + chain label + copy button. */
@Composable
fun WalletAddressCard(address: String, chain: String, addressLabel: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 56.dp)
            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        ChainBadge(chain)
        // Weight gives this column only the width left over after the badge and the copy button,
        // so the button is never pushed off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "${chain.uppercase()} · $addressLabel",
                color = ThemeManager.secondary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
            )
            // maxLines and the ellipsis act as a second limit when even the truncated address is
            // wider than the column.
            Text(
                text = middleTruncate(address),
                color = ThemeManager.primary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The button receives the raw address, so a shortened display never affects what gets
        // copied.
        CopyIconButton(address)
    }
}

/** Forced-uppercase tracked label for section eyebrows. */
@Composable
fun WalletOwnershipEyebrow(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() is locale-invariant, so the label looks the same under any device
    // locale.
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = ThemeManager.secondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.5.sp,
    )
}

/** Small label-over-value row with copy button. */
@Composable
fun WalletOwnershipValueCard(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label.uppercase(),
                color = ThemeManager.secondary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
            )
            // Unlike the address card, this value has no truncation or line limit, so long values
            // wrap onto several lines.
            Text(
                text = value,
                color = ThemeManager.primary,
                fontSize = 13.sp,
            )
        }
        CopyIconButton(value)
    }
}
