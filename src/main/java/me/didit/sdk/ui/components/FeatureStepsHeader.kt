package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/** Back arrow, the flow's progress and a close cross; each button shows only with its action. */
@Composable
fun FeatureStepsHeader(
    currentStep: Int,
    totalSteps: Int,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        Box(Modifier.size(24.dp)) {
            if (onBack != null) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = "Back",
                    modifier = Modifier.size(24.dp).clickable { onBack() },
                    tint = ThemeManager.primary,
                )
            }
        }
        Box(Modifier.weight(1f)) {
            HorizontalProgressBar(current = currentStep, total = totalSteps)
        }
        Box(Modifier.size(24.dp), contentAlignment = Alignment.CenterEnd) {
            if (onClose != null) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Close",
                    modifier = Modifier.size(20.dp).clickable { onClose() },
                    tint = ThemeManager.primary,
                )
            }
        }
    }
}

/** One segment per step; the first [current] are filled. */
@Composable
fun HorizontalProgressBar(current: Int, total: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
    ) {
        repeat(total.coerceAtLeast(1)) { index ->
            Box(
                Modifier
                    .weight(1f)
                    .height(DiditDimensions.horizontalProgressBarHeight)
                    .background(
                        if (index < current) ThemeManager.button1 else ThemeManager.surface2,
                        RoundedCornerShape(DiditDimensions.radiusFull),
                    )
            )
        }
    }
}
