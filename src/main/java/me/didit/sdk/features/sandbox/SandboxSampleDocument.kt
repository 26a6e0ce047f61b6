/*
 * Describes a bundled sample document: its type, an alpha-3 country, and a front image, plus a
 * back image only when the document has one.
 */
package me.didit.sdk.features.sandbox

import androidx.annotation.DrawableRes
import me.didit.sdk.R
import me.didit.sdk.models.DocumentType

/** A sample document bundled for test sessions; [country] is its alpha-3 code. */
class SandboxSampleDocument(
    val documentType: DocumentType,
    val country: String,
    @DrawableRes val frontRes: Int,
    @DrawableRes val backRes: Int?,
) {
    companion object {
        /**
         * These are the only samples. The passport has no back image.
         */
        val all = listOf(
            SandboxSampleDocument(DocumentType.ID_CARD, "ESP", R.drawable.sandbox_sample_id_card_front, R.drawable.sandbox_sample_id_card_back),
            SandboxSampleDocument(DocumentType.PASSPORT, "ESP", R.drawable.sandbox_sample_passport, null),
        )
    }
}
