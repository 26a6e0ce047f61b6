package me.didit.sdk.walletownership.ui

/**
 * Chrome configuration for the wallet ownership top bar.
 */
data class WalletOwnershipChrome(
  val isEntry: Boolean,
  val progressCurrent: Int? = null,
  val progressTotal: Int? = null,
  val onBack: (() -> Unit)? = null,
  val onClose: (() -> Unit)? = null,
  val title: String,
  val subtitle: String? = null,
  val vaspLine: String? = null,
  val walletAddress: String? = null,
  val chain: String? = null,
  val addressLabel: String = "",
)
