/*
 * Lists the proof-of-address document types: Gson reads each from its lower-case string in the
 * session's step data, and each carries that same string as apiString, a label and an icon shared
 * by all three.
 */
package me.didit.sdk.models.session

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.gson.annotations.SerializedName
import me.didit.sdk.R

/** A proof-of-address document type; [apiString] is its name in the session data and in uploads. */
enum class POADocumentType(val apiString: String, @StringRes val displayNameResId: Int, @DrawableRes val iconResId: Int) {
    @SerializedName("utility_bill")
    UTILITY_BILL("utility_bill", R.string.poa_document_utility_bill, R.drawable.ic_document_upload),

    @SerializedName("bank_statement")
    BANK_STATEMENT("bank_statement", R.string.poa_document_bank_statement, R.drawable.ic_document_upload),

    @SerializedName("government_letter")
    GOVERNMENT_LETTER("government_letter", R.string.poa_document_government_letter, R.drawable.ic_document_upload),
}
