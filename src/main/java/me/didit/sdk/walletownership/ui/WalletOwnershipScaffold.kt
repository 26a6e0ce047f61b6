/*
 * Builds the shared Compose layout for the Wallet Ownership screens, driven by a
 * WalletOwnershipChrome value. WalletOwnershipScaffold stacks three parts inside ScreenContainer:
 * a fixed header row, a weighted, scrollable body and a fixed footer. The nullable fields of the
 * chrome decide which optional pieces appear. The private Header picks one of two title layouts
 * from isEntry. Callers pass the body content and the footer buttons as ColumnScope lambdas, and
 * the scaffold places them around its own elements.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.HorizontalProgressBar
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Layout shared by every Wallet Ownership screen: back/progress/close
 * header, title, scrollable body, separator and PoweredBy footer.
 */
@Composable
internal fun WalletOwnershipScaffold(
    chrome: WalletOwnershipChrome,
    footer: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    ScreenContainer {
        // Header: back | progress(centered) | close
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(top = DiditDimensions.spacingMD)
                .height(36.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        ) {
            // Back (left)
            Box(Modifier.size(24.dp), contentAlignment = Alignment.CenterStart) {
                // The 24dp box is drawn even when onBack is null, so the progress bar keeps the
                // same width and position whether or not a back arrow is shown.
                if (chrome.onBack != null) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .clickable { chrome.onBack() },
                        tint = ThemeManager.primary,
                    )
                }
            }
            // Step segments (center, expand to fill)
            if (chrome.progressCurrent != null && chrome.progressTotal != null) {
                // The progress bar appears only when both progressCurrent and progressTotal are
                // set. With weight(1f) it fills the width left between the two 24dp side boxes.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    HorizontalProgressBar(
                        current = chrome.progressCurrent,
                        total = chrome.progressTotal,
                    )
                }
            } else {
                // This empty weighted box takes the progress bar's place, so the close icon stays
                // pinned to the right edge when no progress is shown.
                Box(Modifier.weight(1f))
            }
            // Close (right)
            Box(Modifier.size(24.dp), contentAlignment = Alignment.CenterEnd) {
                // The close icon is 20dp inside a 24dp box aligned to the end. Its right edge
                // lines up with the header padding, and the box still reserves space when onClose
                // is null.
                if (chrome.onClose != null) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        modifier = Modifier
                            .size(20.dp)
                            .clickable { chrome.onClose() },
                        tint = ThemeManager.primary,
                    )
                }
            }
        }

        // Body
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(top = DiditDimensions.spacingMD),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        ) {
            // Body order is fixed: title block, then the optional address card, then the caller's
            // content. The spacedBy(spacingMD) gap is placed only between children that are
            // actually emitted.
            Header(chrome)
            // The card needs both walletAddress and chain. If either is null, the card is skipped,
            // and addressLabel is passed through as it is.
            if (chrome.walletAddress != null && chrome.chain != null) {
                WalletAddressCard(
                    address = chrome.walletAddress,
                    chain = chrome.chain,
                    addressLabel = chrome.addressLabel,
                )
            }
            // The caller's content sits inside the verticalScroll column, so long bodies scroll
            // while the header row and footer stay in place.
            content()
        }

        // Footer
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(bottom = DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The footer always runs separator, then the caller's buttons, then PoweredByView. A
            // footer lambda that emits nothing still leaves the separator and the PoweredBy line.
            ButtonSeparator()
            footer()
            PoweredByView()
        }
    }
}

/**
 * Draws the title block in one of two styles. Entry screens get a centered column with an animated
 * logo, a 22sp title, and an optional subtitle and vaspLine. Other screens get a start-aligned
 * column with a 24sp title and an optional subtitle, and vaspLine is never shown there.
 */
@Composable
private fun ColumnScope.Header(chrome: WalletOwnershipChrome) {
    if (chrome.isEntry) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppLogo(animated = true)
            Text(
                text = chrome.title,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
            )
            // A null subtitle emits no Text, so spacedBy adds no gap for it and the vaspLine moves
            // up under the title.
            chrome.subtitle?.let {
                Text(
                    text = it,
                    fontSize = 15.sp,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center,
                )
            }
            chrome.vaspLine?.let {
                Text(
                    text = it,
                    fontSize = 15.sp,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center,
                )
            }
        }
    } else {
        // This branch ignores vaspLine, so a value set on a non-entry chrome is not drawn.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        ) {
            Text(
                text = chrome.title,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = ThemeManager.primary,
            )
            chrome.subtitle?.let {
                Text(
                    text = it,
                    fontSize = 15.sp,
                    color = ThemeManager.secondary,
                )
            }
        }
    }
}
