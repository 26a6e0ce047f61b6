package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.models.Country
import me.didit.sdk.ui.theme.ThemeManager

/**
 * A country's flag for an alpha-2 or alpha-3 code, drawn here as the alpha-2 letters on a plain
 * disc; nothing is downloaded.
 */
@Composable
fun RemoteFlagView(countryCode: String, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.size(size).background(ThemeManager.surface2, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = (Country.fromAny(countryCode)?.alpha2Code ?: countryCode.take(2)).uppercase(),
            color = ThemeManager.primary,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
