package me.didit.sdk.models.session

import android.net.Uri
import com.google.gson.annotations.SerializedName

/**
 * One question of the session's questionnaire. Answers are keyed by [id]; [nodeId] places the
 * question in the questionnaire's graph, and [condition] decides its visibility when it has none.
 */
data class QuestionnaireQuestion(
    @SerializedName("id") val id: String = "",
    @SerializedName("node_id") val nodeId: String? = null,
    @SerializedName("type") val type: QuestionType = QuestionType.TEXT,
    @SerializedName("title") val title: String = "",
    @SerializedName("description") val description: String? = null,
    @SerializedName("required") val required: Boolean = false,
    @SerializedName("required_if") val requiredIf: RequiredIf? = null,
    @SerializedName("condition") val condition: Condition? = null,
    @SerializedName("choices") val choices: List<QuestionnaireChoiceRaw> = emptyList(),
    @SerializedName("max_files") val maxFiles: Int = 1,
)

enum class QuestionType {
    @SerializedName("text") TEXT,
    @SerializedName("number") NUMBER,
    @SerializedName("boolean") BOOLEAN,
    @SerializedName("phone") PHONE,
    @SerializedName("address") ADDRESS,
    @SerializedName("single_choice") SINGLE_CHOICE,
    @SerializedName("multiple_choice") MULTIPLE_CHOICE,
    @SerializedName("file") FILE,
    @SerializedName("image") IMAGE,
}

data class QuestionnaireChoiceRaw(
    @SerializedName("value") val value: String = "",
    @SerializedName("label") val label: String = "",
    @SerializedName("requires_text_input") val requiresTextInput: Boolean? = null,
)

/** A file picked for a file or image question, with the bytes that are uploaded. */
data class QuestionnaireFileInfo(
    val id: String,
    val fileUri: Uri,
    val fileName: String,
    val mimeType: String,
    val data: ByteArray,
)

/** [countryCode] is alpha-2; [callingCode] its dialling prefix. Empty while no number is typed. */
data class PhoneNumberData(
    val countryCode: String = "",
    val callingCode: String = "",
    val number: String = "",
) {
    val isEmpty: Boolean get() = number.isBlank()
}

/** [country] is alpha-2; it alone does not make an answer. */
data class AddressData(
    val street: String = "",
    val streetExtraInfo: String = "",
    val city: String = "",
    val state: String = "",
    val postalCode: String = "",
    val country: String = "",
) {
    val isEmpty: Boolean
        get() = listOf(street, streetExtraInfo, city, state, postalCode).all { it.isBlank() }
}
