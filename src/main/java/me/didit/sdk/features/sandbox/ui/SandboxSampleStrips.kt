/*
 * Shows horizontal strips of bundled sample images, but only when the current session's step data
 * marks it as a sandbox. One strip lists the samples that match a document type, putting those of
 * a given country first. The other shows a single image resource. Both build their tiles with
 * SampleTile inside the labelled SampleStrip row.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.sandbox.SandboxSampleDocument
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.SectionLabel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Only test sessions offer samples. */
private val isSandbox: Boolean
    get() = DiditSdk.getSessionStepData()?.isSandbox == true

/**
 * The bundled samples of [documentType] (all when null), those of [countryCode] first; tapping one
 * hands it over. Shown in test sessions only.
 */
@Composable
fun SandboxDocumentSampleStrip(
    countryCode: String?,
    documentType: DocumentType?,
    isBackSide: Boolean,
    enabled: Boolean,
    onSampleSelected: (SandboxSampleDocument) -> Unit,
) {
    // Outside sandbox sessions this emits nothing.
    if (!isSandbox) return
    // The list is recomputed only when the country or document type changes. sortedBy is stable,
    // so a matching country moves to the front and the rest keep their order. For example, with
    // countryCode "FRA" both Spanish samples keep their list order.
    val samples = remember(countryCode, documentType) {
        SandboxSampleDocument.all
            .filter { documentType == null || it.documentType == documentType }
            .sortedBy { if (it.country == countryCode) 0 else 1 }
    }
    // When no sample has the requested type, even the section title is left out.
    if (samples.isEmpty()) return
    SampleStrip {
        samples.forEach { sample ->
            val country = Country.from(sample.country)?.name ?: sample.country
            // On the back side, a sample without a back image shows its front instead, as the
            // passport does. The label joins the type's name and the country name, or the raw code
            // when Country.from finds none.
            SampleTile(
                imageRes = if (isBackSide) sample.backRes ?: sample.frontRes else sample.frontRes,
                label = "${stringResource(sample.documentType.stringResId)} · $country",
                enabled = enabled,
                onClick = { onSampleSelected(sample) },
            )
        }
    }
}

/** One bundled sample ([sampleResId], named by [localeLabelResId]); shown in test sessions only. */
@Composable
fun SandboxSingleSampleStrip(
    @DrawableRes sampleResId: Int,
    @StringRes localeLabelResId: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Outside sandbox sessions this emits nothing.
    if (!isSandbox) return
    SampleStrip {
        SampleTile(imageRes = sampleResId, label = stringResource(localeLabelResId), enabled = enabled, onClick = onClick)
    }
}

/**
 * Places the "samples" section title above a row of tiles that scrolls horizontally.
 */
@Composable
private fun SampleStrip(tiles: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        SectionLabel(text = stringResource(R.string.sandbox_samples_title))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        ) {
            tiles()
        }
    }
}

/**
 * A fixed-width tile with a cropped image and a caption. When disabled it is drawn at half opacity
 * and ignores taps.
 */
@Composable
private fun SampleTile(@DrawableRes imageRes: Int, label: String, enabled: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(120.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
    ) {
        // Crop scales the image to fill the full 120 by 76 dp box, cutting off whatever overflows.
        Image(
            painter = painterResource(imageRes),
            contentDescription = label,
            modifier = Modifier.size(width = 120.dp, height = 76.dp).clip(RoundedCornerShape(DiditDimensions.radiusSmall)),
            contentScale = ContentScale.Crop,
        )
        Text(text = label, style = DiditTypography.smallCaption, color = ThemeManager.secondary)
    }
}
