/*
 * Click handler that inverts a shared Compose boolean, so each call flips the self-declaration
 * checkbox.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.runtime.MutableState

/** Toggles the self-declaration checkbox state. */
internal class ToggleSelfDeclarationAction(
  private val checked: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    checked.value = !checked.value
  }
}
