/*
 * Copies each edit of the password field into passwordFieldValue, which the submit action reads.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

private class PasswordFieldChangeHandler(
    private val passwordFieldValue: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        passwordFieldValue.value = text
    }
}
