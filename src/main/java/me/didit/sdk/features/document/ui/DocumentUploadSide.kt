package me.didit.sdk.features.document.ui

import androidx.annotation.StringRes
import me.didit.sdk.R

/** The side of a document the upload screen asks for. */
enum class DocumentUploadSide(@StringRes val titleResId: Int, @StringRes val takePhotoResId: Int) {
    FRONT(R.string.document_upload_front_title, R.string.document_take_photo_front),
    BACK(R.string.document_upload_back_title, R.string.document_take_photo_back),
}
