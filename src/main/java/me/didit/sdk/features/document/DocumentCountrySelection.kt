package me.didit.sdk.features.document

import me.didit.sdk.models.Country

/** Rules of the document step's country choice. */
object DocumentCountrySelection {
    /**
     * The geolocated country that replaces a provisional choice: only while the choice is
     * provisional, and only when [detectedAlpha2] is one of the [available] countries.
     */
    fun geoUpgrade(isProvisional: Boolean, detectedAlpha2: String?, available: List<Country>): Country? {
        if (!isProvisional || detectedAlpha2 == null) return null
        return available.firstOrNull { it.alpha2Code.equals(detectedAlpha2, ignoreCase = true) }
    }
}
