package me.didit.sdk.features.idmethods

import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.CountryIdMethods
import me.didit.sdk.models.session.LookupRequestField
import me.didit.sdk.models.session.WalletProvider

/**
 * Per-verification ID-methods configuration for the country selector: derives the method groups
 * for an entry and exposes the country-change rule for Back.
 */
data class IdMethodsConfiguration(
    val entry: CountryIdMethods = CountryIdMethods.documentOnly(""),
    val countryCode: String = "",
    val documentTypes: List<DocumentType> = emptyList(),
    /** True when the end-user can go back through the country selector. */
    val canChangeCountry: Boolean = false,
) {
    /**
     * Groups come back in wallet, document, ID-lookup order. The document group appears only when
     * the entry enables documents and [documentTypes] is non-empty, so an empty list yields no
     * document tile.
     */
    fun groups(): List<MethodGroup> = IdMethodsModel.methodGroups(entry, documentTypes)

    /** Document-only groups. */
    fun documentGroups(): List<MethodGroup> = IdMethodsModel.documentGroup(documentTypes)

    /** Form fields for the ID-lookup screen. */
    fun lookupFields(): List<LookupRequestField> = IdLookupValidators.formFields(entry.idLookup.requestFields)

    /** Consent text of the ID-lookup entry. */
    fun lookupConsent(): String = entry.idLookup.consent

    /**
     * Retry allowance for the ID lookup: [reported] when present, else the entry's
     * `max_attempts`, else [IdMethodsModel.DEFAULT_LOOKUP_MAX_ATTEMPTS]; clamped 1..5.
     */
    fun maxAttempts(reported: Int? = null): Int =
        IdMethodsModel.lookupMaxAttempts(entry, reported)

    /**
     * False for DOCUMENT. Otherwise it needs the method's fallback flag, documents enabled on the
     * entry, and at least one document type.
     */
    fun canFallBackToDocument(method: IdVerificationMethod): Boolean =
        IdMethodsModel.canFallBackToDocument(entry, documentTypes, method)

    /** True when the only group is a wallet group with several providers to pick from. */
    fun isWalletPicker(): Boolean =
        groups().let {
            // Coming-soon providers still count toward options, so one live provider plus one
            // coming-soon provider is a picker, while a single provider is not.
            it.size == 1 && it.first().method == IdVerificationMethod.WALLET && it.first().options.size > 1
        }

    /** The configured provider with [providerId], or a placeholder named after the id. */
    fun provider(providerId: String): WalletProvider =
        IdMethodsModel.walletProviders(entry).firstOrNull { it.id == providerId }
            ?: WalletProvider(providerId, providerId)

    /** True when another choice exists besides [current]/[currentProviderId] — gates Back. */
    fun hasAlternativeMethod(current: IdVerificationMethod, currentProviderId: String? = null): Boolean =
        IdMethodsModel.hasAlternativeMethod(entry, documentTypes, current, currentProviderId, canChangeCountry)
}
