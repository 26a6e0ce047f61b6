/*
 * Draws the upload drop zone in one of three states, chosen in order: a picked image, else a
 * picked file's type icon, else the empty prompt. Whether a tap opens the file chooser, or only
 * the cross clears the choice, depends on the selection and isLoading. The caller owns both, and
 * the card keeps no state beyond a cached image conversion.
 */
package me.didit.sdk.features.document.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.dashedBorder
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The drop zone of an upload screen. Empty, it shows [title], [subtitle] and [allowedTypes], and a
 * tap calls [onChooseFile]; with a file it shows the picture ([selectedImage]) or the file type's
 * icon, with a cross that calls [onClearSelection]. Taps are ignored while [isLoading].
 */
@Composable
fun DocumentUploadCard(
    title: String,
    subtitle: String,
    allowedTypes: String,
    selectedImage: Bitmap?,
    selectedFileType: FileTypeCategory?,
    isLoading: Boolean,
    onChooseFile: () -> Unit,
    onClearSelection: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One radius serves the clip and the dashed border, so the outline sits on the rounded edges.
    val shape = RoundedCornerShape(DiditDimensions.radiusMedium)
    // The caller's modifier comes first, so its placement applies before the card's own size and
    // styling. The zone reacts to taps only while it is idle and empty. Once an image or a file
    // type is set, only the cross responds.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 180.dp)
            .clip(shape)
            .background(ThemeManager.surface2.copy(alpha = 0.3f))
            .dashedBorder(color = ThemeManager.surface1, radius = DiditDimensions.radiusMedium)
            .clickable(enabled = !isLoading && selectedImage == null && selectedFileType == null, onClick = onChooseFile),
        contentAlignment = Alignment.Center,
    ) {
        // The branch order sets precedence: if both an image and a file type are given, the image
        // is shown.
        when {
            selectedImage != null -> {
                // The conversion is remembered per Bitmap, so recomposition reuses it and only a
                // new Bitmap converts again.
                val image = remember(selectedImage) { selectedImage.asImageBitmap() }
                // Fit scales the whole picture into the card's width and at most 240 dp of height,
                // without cropping.
                Image(
                    bitmap = image,
                    contentDescription = title,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            // A non-image file shows its category's icon, with the category's name as the
            // description.
            selectedFileType != null -> Icon(
                painter = painterResource(selectedFileType.iconResId),
                contentDescription = selectedFileType.name,
                modifier = Modifier.size(DiditDimensions.iconHuge),
                tint = ThemeManager.primary,
            )
            else -> Column(
                modifier = Modifier.padding(DiditDimensions.spacingXL),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            ) {
                // The empty prompt uses the button colour for its icon.
                Icon(
                    painter = painterResource(R.drawable.ic_document_upload),
                    contentDescription = null,
                    modifier = Modifier.size(DiditDimensions.iconExtraLarge),
                    tint = ThemeManager.button1,
                )
                Text(text = title, style = DiditTypography.bodyMedium, color = ThemeManager.primary, textAlign = TextAlign.Center)
                Text(text = subtitle, style = DiditTypography.body, color = ThemeManager.secondary, textAlign = TextAlign.Center)
                // The caption shares surface1 with the dashed border, which keeps it quieter than
                // the subtitle.
                Text(text = allowedTypes, style = DiditTypography.caption, color = ThemeManager.surface1, textAlign = TextAlign.Center)
            }
        }
        // The cross appears for either kind of selection but hides while isLoading, so the choice
        // cannot be cleared then.
        if ((selectedImage != null || selectedFileType != null) && !isLoading) {
            // The outer padding insets the circle from the corner. The size and background form
            // the circle, and clickable limits the tap to it. The inner padding shrinks the glyph
            // inside the circle.
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = "Remove file",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(DiditDimensions.spacingSM)
                    .size(DiditDimensions.iconLarge)
                    .background(ThemeManager.background, CircleShape)
                    .clickable(onClick = onClearSelection)
                    .padding(DiditDimensions.spacingXS),
                tint = ThemeManager.primary,
            )
        }
    }
}
