package me.didit.sdk.models.kyb

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** The company the session expects; [registryCountry] is alpha-2, "US-XX" for a US state. */
data class KybExpectedDetailsRaw(
    @SerializedName("registry_country") val registryCountry: String? = null,
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("registration_number") val registrationNumber: String? = null,
)

/** The company the search found. */
data class KybCompanyRaw(
    @SerializedName("country_code") val countryCode: String? = null,
)

/** Reply to a KYB document upload: what each group has approved, and the next step once all are in. */
data class KybDocumentsResponse(
    @SerializedName("document_groups") val documentGroups: Map<String, KybDocumentGroupStatus>? = null,
    @SerializedName("next_step") val nextStep: String? = null,
    @SerializedName("step_data") val stepData: JsonObject? = null,
)

data class KybDocumentGroupStatus(
    @SerializedName("approved") val approved: Int = 0,
)
