package me.didit.sdk.features.idmethods

import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.WalletProvider

/** One tile of the ID-methods picker. */
sealed class MethodOption {
    data class Document(val documentType: DocumentType) : MethodOption()

    data object IdLookup : MethodOption()

    data class Wallet(val provider: WalletProvider) : MethodOption()
}

/**
 * The options of one [method], in display order; [hasPrecedingGroup] is true when another group is
 * shown before this one.
 */
data class MethodGroup(
    val method: IdVerificationMethod,
    val options: List<MethodOption>,
    val hasPrecedingGroup: Boolean,
)
