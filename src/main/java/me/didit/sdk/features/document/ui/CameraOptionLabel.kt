/*
 * Shows one camera option's label, in the button color when it is the selected camera and in the
 * primary color otherwise.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun CameraOptionLabel(option: CameraOption, selectedCamera: CameraOption?)
{
    Text(
        text = option.label,
        color = if (option.id == selectedCamera?.id) ThemeManager.button1 else ThemeManager.primary,
        style = DiditTypography.body,
    )
}
