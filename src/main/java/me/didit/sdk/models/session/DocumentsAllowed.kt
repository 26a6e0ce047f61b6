package me.didit.sdk.models.session

import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType

/**
 * The session's `documents_allowed`: per issuing country (alpha-3 or alpha-2 code), which document
 * types are enabled, e.g. `{"ESP": {"id_card": true, "passport": false}}`.
 */
class DocumentsAllowed : LinkedHashMap<String, Map<String, Boolean>>() {

    /** Countries with at least one enabled document, in the session's order. */
    fun allowedCountryCodes(): List<String> = filterValues { docs -> docs.values.any { it } }.keys.toList()

    /**
     * The enabled documents of [countryCode] that the SDK knows, in the session's order; when
     * [expected] names any types, only those.
     */
    fun enabledDocuments(countryCode: String, expected: List<DocumentType>?): List<DocumentType> {
        val docs = entries.firstOrNull { (code, _) ->
            code.equals(countryCode, ignoreCase = true) || Country.fromAny(code)?.code == countryCode
        }?.value ?: return emptyList()
        return docs.filterValues { it }.keys
            .mapNotNull { DocumentType.fromApi(it) }
            .filter { expected.isNullOrEmpty() || it in expected }
    }
}
