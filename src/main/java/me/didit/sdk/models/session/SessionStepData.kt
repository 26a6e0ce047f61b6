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
    @SerializedName("documents_allowed") val documentsAllowed: DocumentsAllowed? = null,
    @SerializedName("expected_document_types") val expectedDocumentTypes: List<me.didit.sdk.models.DocumentType>? = null,
    @SerializedName("image_capture_methods_allowed") val imageCaptureMethodsAllowed: List<ImageCaptureMethod>? = null,
    @SerializedName("id_verification_methods") val idVerificationMethods: Map<String, CountryIdMethods>? = null,
    /** A test session: the upload screens offer bundled sample documents. */
    @SerializedName("is_sandbox") val isSandbox: Boolean = false,

    // KYB

    // NFC
    /** Whether a device without NFC may skip the NFC step. */
    @SerializedName("nfc_allow_skip") val nfcAllowSkip: Boolean? = null,

    // Proof of address
    /** The proof-of-address document asked for and its country (alpha-3), shown on the upload screen and sent with it. */
    @SerializedName("poa_document_type") val poaDocumentType: POADocumentType? = null,
    @SerializedName("poa_country") val poaCountry: String? = null,

    // Questionnaire
    @SerializedName("questionnaire_questions") val questionnaireQuestions: List<QuestionnaireQuestion>? = null,
    @SerializedName("questionnaire_graph") val questionnaireGraph: QuestionnaireGraph? = null,

    // Face
)
