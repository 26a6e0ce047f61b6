package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** A key party the session already names; ownership comes as text such as ">50%". */
data class KybPrefilledParty(
    @SerializedName("entity_type") val entityType: String? = null,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    @SerializedName("full_name") val fullName: String = "",
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("roles") val roles: List<String> = emptyList(),
    @SerializedName("registration_number") val registrationNumber: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("nationality") val nationality: String? = null,
    @SerializedName("position") val position: String? = null,
    @SerializedName("ownership_max_shares") val ownershipMaxShares: String? = null,
    @SerializedName("ownership_min_shares") val ownershipMinShares: String? = null,
)
