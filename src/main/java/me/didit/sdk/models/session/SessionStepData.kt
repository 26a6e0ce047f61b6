package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * What the server tells the steps about this session (countries, documents, methods, KYB
 * settings...). Every field is optional: a step reads the ones it needs.
 */
data class SessionStepData(
    @SerializedName("country") val country: String? = null,
    @SerializedName("country_expected") val countryExpected: String? = null,

    // Document step

    // KYB

    // NFC

    // Proof of address

    // Questionnaire
    @SerializedName("questionnaire_questions") val questionnaireQuestions: List<QuestionnaireQuestion>? = null,
    @SerializedName("questionnaire_graph") val questionnaireGraph: QuestionnaireGraph? = null,

    // Face
)
