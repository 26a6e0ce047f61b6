/*
 * Cancels the PDF password modal and resets all password-related state, so the next open starts
 * clean.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

private class PasswordModalDismissAction(
    private val showPdfPasswordModal: MutableState<Boolean>,
    private val pendingPdfData: MutableState<ByteArray?>,
    private val pendingPdfPassword: MutableState<String?>,
    private val isApiPasswordError: MutableState<Boolean>,
    private val passwordFieldValue: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showPdfPasswordModal.value = false
        // Dropping the pending bytes and password discards the locked PDF, so nothing is left for
        // UploadAction to send.
        pendingPdfData.value = null
        pendingPdfPassword.value = null
        isApiPasswordError.value = false
        passwordFieldValue.value = ""
    }
}
