/*
 * Raises showPickerDialog; PhotoPickerAction lowers it again before launching its picker.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

private class OpenPickerDialogAction(
    private val showPickerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = true
    }
}
