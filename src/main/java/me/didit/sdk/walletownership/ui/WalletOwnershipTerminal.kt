/*
 * Renders the three end-of-flow screens for wallet ownership: completion, expiry and failure. Each
 * public screen only picks an icon, a tint colour, a title, a message and a footer, then passes
 * them to one private scaffold that owns the whole layout. The scaffold stacks a logo at the top,
 * a centred status block in the middle and a bottom column holding the footer above the
 * attribution line. The screens keep no state of their own. Button presses go straight to the
 * lambdas the caller supplies.
 */
package me.didit.sdk.walletownership.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Shared layout for every terminal screen. The footer slot is composed inside the bottom column,
 * so any buttons it emits share that column's width, padding and spacing.
 */
@Composable
private fun TerminalScaffold(
    @DrawableRes iconRes: Int,
    iconTint: Color,
    title: String,
    message: String,
    footer: @Composable () -> Unit,
) {
    // Calling weight and align on the children means this container gives its content a
    // ColumnScope receiver.
    ScreenContainer {
        AppLogo(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = DiditDimensions.spacingXL),
            useThemeTint = true,
        )
        // This spacer and the one before the footer both have weight 1f, so they split the
        // leftover height equally and keep the status block vertically centred between logo and
        // footer.
        Spacer(modifier = Modifier.weight(1f))

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
        ) {
            // Status icon drawn on top of the scan frame, both in the same tint
            Box(contentAlignment = Alignment.Center) {
                // The image is marked decorative with a null content description, because the
                // title and message below carry the meaning.
                Image(
                    painter = painterResource(R.drawable.ic_scan_frame),
                    contentDescription = null,
                    modifier = Modifier.size(100.dp),
                    colorFilter = ColorFilter.tint(iconTint),
                )
                // The 50dp icon sits centred inside the 100dp frame, so it takes up half the
                // frame's width.
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(50.dp),
                    colorFilter = ColorFilter.tint(iconTint),
                )
            }
            Text(
                text = title,
                color = ThemeManager.primary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = message,
                color = ThemeManager.secondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(modifier = Modifier.weight(1f))
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .padding(bottom = DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        ) {
            // The footer is drawn before the attribution line. An empty footer lambda leaves the
            // attribution line as the only item in this column.
            footer()
            PoweredByView()
        }
    }
}

@Composable
internal fun WalletOwnershipCompletionScreen(
    hasCallback: Boolean,
    onContinue: () -> Unit,
) {
    // The message depends on hasCallback: true shows the redirecting text, false shows the plain
    // success description.
    TerminalScaffold(
        iconRes = R.drawable.ic_check,
        iconTint = DiditColors.success,
        title = stringResource(R.string.wallet_ownership_success_title),
        message =
            stringResource(
                if (hasCallback) {
                    R.string.wallet_ownership_success_redirecting
                } else {
                    R.string.wallet_ownership_success_description
                },
            ),
    ) {
        // The button calls onContinue whatever the value of hasCallback. Any redirect is left to
        // the caller.
        PrimaryButton(
            text = stringResource(R.string.wallet_ownership_success_continue),
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
internal fun WalletOwnershipExpiredScreen() {
    // The empty trailing lambda gives this screen no action button, so the user can only read the
    // expiry notice.
    TerminalScaffold(
        iconRes = R.drawable.ic_close,
        iconTint = DiditColors.error,
        title = stringResource(R.string.wallet_ownership_expired_title),
        message = stringResource(R.string.wallet_ownership_expired_description),
    ) {}
}

@Composable
internal fun WalletOwnershipFailureScreen(
    message: String,
    onRetry: () -> Unit,
) {
    // The message comes from the caller rather than a string resource, so the text varies with
    // each failure.
    TerminalScaffold(
        iconRes = R.drawable.ic_close,
        iconTint = DiditColors.error,
        title = stringResource(R.string.wallet_ownership_error_description),
        message = message,
    ) {
        // Retry uses the secondary button style and passes the press straight to onRetry.
        SecondaryButton(
            text = stringResource(R.string.wallet_ownership_error_retry),
            onClick = onRetry,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
