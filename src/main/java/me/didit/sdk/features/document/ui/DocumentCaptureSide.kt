/*
 * Maps each capture side to its title and instruction string resources and to the matching status
 * sheet side.
 */
package me.didit.sdk.features.document.ui

import androidx.annotation.StringRes

import me.didit.sdk.R
import me.didit.sdk.features.document.components.DocumentSide

enum class DocumentCaptureSide {
    FRONT,
    BACK;

    @get:StringRes
    val titleResId: Int get() = when (this) {
        FRONT -> R.string.document_camera_front_title
        BACK -> R.string.document_camera_back_title
    }

    @get:StringRes
    val instructionResId: Int get() = when (this) {
        FRONT -> R.string.document_camera_front_instruction
        BACK -> R.string.document_camera_back_instruction
    }

    /**
     * FRONT maps to DocumentSide.FRONT and BACK to DocumentSide.BACK. Each when covers every
     * constant, so a new side will not compile until all three mappings handle it.
     */
    val statusSheetSide: DocumentSide get() = when (this) {
        FRONT -> DocumentSide.FRONT
        BACK -> DocumentSide.BACK
    }
}
