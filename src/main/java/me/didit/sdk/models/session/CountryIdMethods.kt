package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * The identity methods one country offers besides (or instead of) a document: a lookup in an
 * identity registry and a wallet sign-in. An entry of the session's `id_verification_methods`.
 */
data class CountryIdMethods(
    @SerializedName("country_code") val countryCode: String = "",
    @SerializedName("document_enabled") val documentEnabled: Boolean = true,
    @SerializedName("id_lookup") val idLookup: IdLookupMethodConfig = IdLookupMethodConfig(),
    @SerializedName("wallet") val wallet: WalletMethodConfig = WalletMethodConfig(),
) {
    companion object {
        /** A country that offers documents only. */
        fun documentOnly(countryCode: String) = CountryIdMethods(countryCode = countryCode)
    }
}

data class IdLookupMethodConfig(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("max_attempts") val maxAttempts: Int? = null,
    @SerializedName("fallback_to_document") val fallbackToDocument: Boolean = false,
    @SerializedName("request_fields") val requestFields: List<LookupRequestField> = emptyList(),
    @SerializedName("consent") val consent: String = "",
)

data class WalletMethodConfig(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("providers") val providers: List<WalletProvider> = emptyList(),
    @SerializedName("fallback_to_document") val fallbackToDocument: Boolean = false,
)

data class WalletProvider(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("coming_soon") val isComingSoon: Boolean = false,
)

/** A value the ID lookup asks the user for. */
data class LookupRequestField(
    @SerializedName("key") val key: String = "",
    @SerializedName("label") val label: String = "",
    @SerializedName("hint") val hint: String? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("format") val format: LookupFieldFormat? = null,
)

data class LookupFieldFormat(
    @SerializedName("min_len") val minLen: Int? = null,
    @SerializedName("max_len") val maxLen: Int? = null,
    @SerializedName("digits_only") val digitsOnly: Boolean = false,
    @SerializedName("regex") val regex: String? = null,
    /** The only values the field takes (e.g. the kinds of an `identifier_type`). */
    @SerializedName("options") val options: List<String>? = null,
    /** The check digit scheme of the value: `luhn`. */
    @SerializedName("checksum") val checksum: String? = null,
)
