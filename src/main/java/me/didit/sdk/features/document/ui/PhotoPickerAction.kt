package me.didit.sdk.features.document.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class PhotoPickerAction(
    private val photoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showPickerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The dialog flag is cleared first so the dialog does not stay shown behind the launched
        // picker.
        showPickerDialog.value = false
        photoPickerLauncher.launch("image/*")
    }
}
