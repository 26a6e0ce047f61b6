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
    @SerializedName("kyb_expected_details") val kybExpectedDetails: me.didit.sdk.models.kyb.KybExpectedDetailsRaw? = null,
    @SerializedName("kyb_company") val kybCompany: me.didit.sdk.models.kyb.KybCompanyRaw? = null,
    @SerializedName("kyb_accepted_countries") val kybAcceptedCountries: List<String>? = null,
    @SerializedName("kyb_role_settings") val kybRoleSettings: List<me.didit.sdk.models.kyb.KybRoleSettingRaw>? = null,
    @SerializedName("kyb_prefilled_parties") val kybPrefilledParties: List<me.didit.sdk.models.kyb.KybPrefilledParty>? = null,
    @SerializedName("kyb_ubo_ownership_threshold") val kybUboOwnershipThreshold: Double? = null,
    @SerializedName("kyb_shareholder_ownership_threshold") val kybShareholderOwnershipThreshold: Double? = null,
    @SerializedName("kyb_key_people_ownership_required") val kybKeyPeopleOwnershipRequired: Boolean? = null,
    /** Document group -> the document types it accepts; its keys are the groups to upload, in order. */
    @SerializedName("kyb_document_subtype_config") val kybDocumentSubtypeConfig: Map<String, List<String>>? = null,
    @SerializedName("kyb_document_requirements") val kybDocumentRequirements: List<String>? = null,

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
    /** The face step runs the active-liveness page instead of the selfie capture. */
    @SerializedName("face_active_liveness") val faceActiveLiveness: Boolean? = null,
)
