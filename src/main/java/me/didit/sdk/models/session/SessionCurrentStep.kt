package me.didit.sdk.models.session

/** The step the server puts the session in: one value per step screen, plus the end. */
enum class SessionCurrentStep(val rawValue: String) {
    /** Document selection, then upload or capture and the quality check. */
    ID_VERIFICATION("id_verification"),
    FACE("face"),
    NFC("nfc"),
    PROOF_OF_ADDRESS("proof_of_address"),
    QUESTIONNAIRE("questionnaire"),
    KYB_COMPANY_SEARCH("kyb_company_search"),
    KYB_KEY_PEOPLE("kyb_key_people"),
    KYB_DOCUMENTS("kyb_documents"),
    COMPLETED("completed"),

    /** A step this SDK has no screen for; the flow ends with an error on it. */
    UNKNOWN("unknown");

    companion object {
        /** Matching ignores case; a missing step means the session is complete. */
        fun fromRaw(value: String?): SessionCurrentStep =
            if (value.isNullOrBlank()) COMPLETED
            else entries.firstOrNull { it.rawValue.equals(value, ignoreCase = true) } ?: UNKNOWN
    }
}
