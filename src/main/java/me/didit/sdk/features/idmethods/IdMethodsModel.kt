package me.didit.sdk.features.idmethods

import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.CountryIdMethods
import me.didit.sdk.models.session.WalletProvider

/**
 * Pure logic behind the ID-methods country selector. A country with no `id_methods` entry is
 * treated as document-only.
 */
object IdMethodsModel {

    /** Lookup allowance used when neither the session nor the status response carries one. */
    const val DEFAULT_LOOKUP_MAX_ATTEMPTS = 2

    /** Window every lookup allowance is coerced into. */
    private const val MIN_LOOKUP_MAX_ATTEMPTS = 1
    /**
     * A reported 0 becomes 1 and a reported 9 becomes 5. The same window applies in
     * [canRetryLookup].
     */
    private const val MAX_LOOKUP_MAX_ATTEMPTS = 5

    /** The effective methods entry for [country]; no entry means document-only. */
    fun methodsForCountry(methods: Map<String, CountryIdMethods>?, country: String?): CountryIdMethods {
        // A null or empty country yields a document-only entry with an empty code, without
        // consulting the map.
        if (country.isNullOrEmpty()) return CountryIdMethods.documentOnly("")
        return methods?.get(country) ?: CountryIdMethods.documentOnly(country)
    }

    /** A country needs the dedicated selector only when it offers a non-document method. */
    fun hasNonDocumentMethod(methods: Map<String, CountryIdMethods>?, country: String?): Boolean =
        with(methodsForCountry(methods, country)) {
            // An enabled wallet with no providers does not count, and [methodGroups] would add no
            // wallet group for it either.
            idLookup.enabled || (wallet.enabled && wallet.providers.isNotEmpty())
        }

    /**
     * Union of document-allowlisted countries and countries carrying actionable non-document
     * methods. Document order first, then extras in map order.
     */
    fun selectableCountryCodes(
        documentCountryCodes: List<String>,
        methods: Map<String, CountryIdMethods>?,
    ): List<String> {
        // Extras keep map key order, and a null map adds nothing.
        val extra = methods?.keys
            ?.filter { hasNonDocumentMethod(methods, it) }
            .orEmpty()
        // LinkedHashSet drops duplicates and keeps first positions: documents [FR, DE] with extras
        // [DE, ES] give [FR, DE, ES].
        val union = LinkedHashSet(documentCountryCodes).also { it.addAll(extra) }
        return union.toList()
    }

    /** The single document-only country, if the whole country list collapses to one. */
    fun soleDocumentOnlyCountry(
        documentCountryCodes: List<String>,
        methods: Map<String, CountryIdMethods>?,
    ): String? {
        // An empty or multi-country list returns null.
        val sole = selectableCountryCodes(documentCountryCodes, methods).singleOrNull() ?: return null
        return if (hasNonDocumentMethod(methods, sole)) null else sole // don't collapse a non-document country
    }

    /**
     * A disabled wallet hides its providers even when some are configured.
     */
    fun walletProviders(entry: CountryIdMethods): List<WalletProvider> =
        if (!entry.wallet.enabled) emptyList() else entry.wallet.providers

    /**
     * Retry allowance for the ID lookup: [reported] when present, else the entry's
     * `max_attempts`, else [DEFAULT_LOOKUP_MAX_ATTEMPTS]; clamped into 1..5.
     */
    fun lookupMaxAttempts(entry: CountryIdMethods, reported: Int? = null): Int =
        (reported ?: entry.idLookup.maxAttempts ?: DEFAULT_LOOKUP_MAX_ATTEMPTS)
            .coerceIn(MIN_LOOKUP_MAX_ATTEMPTS, MAX_LOOKUP_MAX_ATTEMPTS)

    /**
     * True when another lookup attempt is allowed. [reportedMaxAttempts] overrides the entry's
     * `max_attempts` when present.
     */
    fun canRetryLookup(entry: CountryIdMethods, attemptsUsed: Int, reportedMaxAttempts: Int? = null): Boolean {
        // A present report replaces the entry's value entirely and is clamped to 1..5. With max 2,
        // attemptsUsed 1 allows a retry and 2 does not.
        val max = reportedMaxAttempts
            ?.coerceIn(MIN_LOOKUP_MAX_ATTEMPTS, MAX_LOOKUP_MAX_ATTEMPTS)
            ?: lookupMaxAttempts(entry)
        return attemptsUsed < max
    }

    /**
     * Whether a lookup that just failed should be retried: only on `RETRY` and while attempts
     * remain.
     */
    fun canRetryAfterLookup(
        entry: CountryIdMethods,
        nextAction: LookupNextAction,
        attemptsUsed: Int,
        reportedMaxAttempts: Int? = null,
    ): Boolean =
        nextAction == LookupNextAction.RETRY &&
            canRetryLookup(entry, attemptsUsed, reportedMaxAttempts)

    /**
     * True when the country allows falling back to document verification after [method] fails:
     * fallback on AND document verification enabled.
     */
    fun fallbackToDocument(entry: CountryIdMethods, method: IdVerificationMethod): Boolean = when (method) {
        IdVerificationMethod.ID_LOOKUP -> entry.idLookup.fallbackToDocument
        IdVerificationMethod.WALLET -> entry.wallet.fallbackToDocument
        // A document cannot fall back to itself.
        IdVerificationMethod.DOCUMENT -> false
    } && entry.documentEnabled

    /**
     * Fallback allowed AND the session actually carries document types to fall back to.
     */
    fun canFallBackToDocument(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        method: IdVerificationMethod,
    ): Boolean = fallbackToDocument(entry, method) && documentTypes.isNotEmpty()

    /**
     * Groups in display order (wallet, document, ID lookup) for [entry] + the session's document
     * types; empty groups are dropped.
     */
    fun methodGroups(entry: CountryIdMethods, documentTypes: List<DocumentType>): List<MethodGroup> {
        // The third MethodGroup argument is true only when an earlier group was already added, so
        // the first group always gets false.
        val result = mutableListOf<MethodGroup>()
        val providers = walletProviders(entry)
        if (providers.isNotEmpty()) {
            result.add(MethodGroup(IdVerificationMethod.WALLET, providers.map { MethodOption.Wallet(it) }, false))
        }
        // Documents disabled on the entry drop the group even when document types exist.
        if (entry.documentEnabled) {
            // Drop the document group when there are no document types — a tile that routes
            // into an empty picker stalls the flow.
            if (documentTypes.isNotEmpty()) {
                result.add(MethodGroup(IdVerificationMethod.DOCUMENT, documentTypes.map { MethodOption.Document(it) }, result.isNotEmpty()))
            }
        }
        if (entry.idLookup.enabled) {
            result.add(MethodGroup(IdVerificationMethod.ID_LOOKUP, listOf(MethodOption.IdLookup), result.isNotEmpty()))
        }
        return result
    }

    /** Document-only groups. */
    fun documentGroup(documentTypes: List<DocumentType>): List<MethodGroup> =
        if (documentTypes.isEmpty()) emptyList()
        else listOf(MethodGroup(IdVerificationMethod.DOCUMENT, documentTypes.map { MethodOption.Document(it) }, false))

    /**
     * Options are flattened in group order.
     */
    fun allOptions(groups: List<MethodGroup>): List<MethodOption> = groups.flatMap { it.options }

    /** Screen a tapped option navigates to. */
    fun screenForOption(option: MethodOption): IdMethodScreen = when (option) {
        is MethodOption.Wallet -> IdMethodScreen.WalletLaunch(option.provider.id)
        is MethodOption.IdLookup -> IdMethodScreen.LookupForm
        is MethodOption.Document -> IdMethodScreen.Entry
    }

    /**
     * The screen for a group set's single option; [IdMethodScreen.Entry] when there is not
     * exactly one option, and `null` iff the only option is a document.
     */
    fun initialScreen(groups: List<MethodGroup>, canChangeCountry: Boolean = false): IdMethodScreen? {
        val options = allOptions(groups)
        // Zero options also land on Entry.
        if (options.size != 1) return IdMethodScreen.Entry
        val only = options.first()
        // With [canChangeCountry] true, a lone wallet or lookup option stays on Entry instead of
        // navigating.
        return when (only) {
            is MethodOption.Document -> null // document flow is entered elsewhere
            is MethodOption.Wallet ->
                // A coming-soon wallet has no action, so never auto-navigate into it.
                if (!only.provider.isComingSoon && !canChangeCountry) screenForOption(only) else IdMethodScreen.Entry
            is MethodOption.IdLookup ->
                if (canChangeCountry) IdMethodScreen.Entry else screenForOption(only)
        }
    }

    /**
     * True when another choice exists besides the one attempted (Back would return to a real
     * list). Coming-soon wallets are not selectable and don't count.
     */
    fun hasAlternativeMethod(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        current: IdVerificationMethod,
        currentProviderId: String? = null,
        canChangeCountry: Boolean = false,
    ): Boolean {
        // A host that can send the end-user back through the country selector always has a way out.
        if (canChangeCountry) return true
        // The attempted method's own group counts only for wallets, and only through a different
        // provider that isn't coming soon. A current lookup or document group never counts.
        return methodGroups(entry, documentTypes).any { group ->
            when (group.method) {
                // A null [currentProviderId] matches no provider id, so any live provider in the
                // wallet group counts.
                current -> group.method == IdVerificationMethod.WALLET &&
                    group.options.any { it is MethodOption.Wallet && !it.provider.isComingSoon && it.provider.id != currentProviderId }
                else -> group.options.any { !(it is MethodOption.Wallet && it.provider.isComingSoon) }
            }
        }
    }

    /**
     * Where the flow lands after a lookup's outcome: COMPLETE or DECLINE → completion; otherwise
     * the failed-lookup screen when a retry or a document fallback is possible, else a decline.
     */
    fun screenAfterLookup(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        nextAction: LookupNextAction,
        attemptsUsed: Int,
        reportedMaxAttempts: Int? = null,
    ): IdMethodDestination {
        // DECLINE also maps to Complete, not to the Declined screen.
        if (nextAction == LookupNextAction.COMPLETE || nextAction == LookupNextAction.DECLINE) return IdMethodDestination.Complete
        val canRetry = canRetryAfterLookup(entry, nextAction, attemptsUsed, reportedMaxAttempts)
        // Fallback alone is enough here. With attempts used up, a country that allows fallback
        // still shows LookupFailed.
        if (canRetry || canFallBackToDocument(entry, documentTypes, IdVerificationMethod.ID_LOOKUP)) return IdMethodDestination.Screen(IdMethodScreen.LookupFailed)
        return IdMethodDestination.Screen(IdMethodScreen.Declined(IdVerificationMethod.ID_LOOKUP))
    }

    /**
     * Where the flow lands when a lookup's start failed: the failed-lookup screen while attempts
     * remain or a document fallback is possible, else a decline.
     */
    fun screenAfterLookupFailure(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        attemptsUsed: Int,
        reportedMaxAttempts: Int? = null,
    ): IdMethodScreen {
        // No next action is checked here, so only the attempt count and fallback decide. With max
        // 2, attemptsUsed 2 and no fallback, this gives Declined.
        return if (canRetryLookup(entry, attemptsUsed, reportedMaxAttempts) ||
            canFallBackToDocument(entry, documentTypes, IdVerificationMethod.ID_LOOKUP)
        ) {
            IdMethodScreen.LookupFailed
        } else {
            IdMethodScreen.Declined(IdVerificationMethod.ID_LOOKUP)
        }
    }

    /** Where the flow lands after a wallet start failure. */
    fun screenAfterWalletStartFailure(providerId: String): IdMethodScreen =
        IdMethodScreen.WalletFailed(providerId)

    /**
     * Where the flow lands after the wallet's outcome: COMPLETE or DECLINE → completion; WAIT →
     * the waiting screen; FALLBACK_TO_DOCUMENT → the wallet-failed screen when a document
     * fallback is possible, else a decline.
     */
    fun screenAfterWallet(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        nextAction: WalletNextAction,
        providerId: String,
    ): IdMethodDestination = when (nextAction) {
        WalletNextAction.COMPLETE, WalletNextAction.DECLINE -> IdMethodDestination.Complete
        WalletNextAction.WAIT -> IdMethodDestination.Screen(IdMethodScreen.WalletWaiting(providerId))
        // Only this branch consults fallback, and its decline carries [providerId].
        WalletNextAction.FALLBACK_TO_DOCUMENT ->
            if (canFallBackToDocument(entry, documentTypes, IdVerificationMethod.WALLET)) {
                IdMethodDestination.Screen(IdMethodScreen.WalletFailed(providerId))
            } else {
                IdMethodDestination.Screen(IdMethodScreen.Declined(IdVerificationMethod.WALLET, providerId))
            }
    }
}
