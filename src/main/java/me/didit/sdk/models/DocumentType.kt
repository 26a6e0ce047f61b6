/*
 * Lists the identity document types the SDK knows. Each carries its wire name, display string and
 * icon, and Gson maps the same wire names through the annotations.
 */
package me.didit.sdk.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.gson.annotations.SerializedName
import me.didit.sdk.R

/** An identity document type; [apiString] is its name in the session data and in uploads. */
enum class DocumentType(val apiString: String, @StringRes val stringResId: Int, @DrawableRes val iconResId: Int) {
    /**
     * Each annotation repeats apiString, so Gson reads and writes the same name that fromApi
     * matches.
     */
    @SerializedName("id_card")
    ID_CARD("id_card", R.string.document_type_id_card, R.drawable.ic_document_card),

    @SerializedName("passport")
    PASSPORT("passport", R.string.document_type_passport, R.drawable.ic_document_passport),

    @SerializedName("driving_license")
    DRIVER_LICENSE("driving_license", R.string.document_type_driver_license, R.drawable.ic_document_card),

    @SerializedName("residence_permit")
    RESIDENCE_PERMIT("residence_permit", R.string.document_type_residence_permit, R.drawable.ic_document_card);

    companion object {
        /**
         * Returns the type whose wire name matches, ignoring case, so "PASSPORT" matches PASSPORT.
         * An unknown name gives null.
         */
        fun fromApi(value: String): DocumentType? = entries.firstOrNull { it.apiString.equals(value, ignoreCase = true) }
    }
}
