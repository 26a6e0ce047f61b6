package me.didit.sdk.core.utils

/**
 * Internal mapping of a reverse-geocoding provider URL to a country-code
 * extractor.
 *
 * @property url            Provider endpoint.
 * @property extractCountry Function from the returned response body to a
 *                          country code.
 */
internal data class GeoAPIConfig(
    val url: String,
    val extractCountry: (String) -> String?
)
