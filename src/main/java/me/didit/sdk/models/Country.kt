package me.didit.sdk.models

import java.util.Locale
import me.didit.sdk.core.utils.CountryUtils

/**
 * A country of the ISO 3166 list that ships with the platform.
 *
 * @property code Alpha-3 code, the identity used across the SDK and sent to the server.
 * @property alpha2Code Alpha-2 code.
 * @property name Name in the device's language.
 */
data class Country(
    val code: String,
    val alpha2Code: String,
    val name: String,
) {
    companion object {
        private val all: List<Country> by lazy {
            Locale.getISOCountries().mapNotNull { alpha2 ->
                CountryUtils.alpha2ToAlpha3(alpha2)?.let { Country(it, alpha2, Locale("", alpha2).displayCountry) }
            }
        }

        /** By alpha-3 code, any case. */
        fun from(code: String): Country? = all.firstOrNull { it.code.equals(code, ignoreCase = true) }

        fun fromAlpha2(code: String): Country? = all.firstOrNull { it.alpha2Code.equals(code, ignoreCase = true) }

        /** By alpha-3 or alpha-2 code. */
        fun fromAny(code: String): Country? = if (code.length == 2) fromAlpha2(code) else from(code)

        /** The known countries among [codes] (alpha-3 or alpha-2), by name, each once. */
        fun fromAllowedCodes(codes: List<String>): List<Country> =
            codes.mapNotNull { fromAny(it) }.distinct().sortedBy { it.name }
    }
}
