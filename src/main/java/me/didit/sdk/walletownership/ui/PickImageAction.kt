package me.didit.sdk.walletownership.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** Opens the system image picker for the screenshot proof. */
internal class PickImageAction(
  private val picker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
  override fun invoke() {
    picker.launch("image/*")
  }
}
