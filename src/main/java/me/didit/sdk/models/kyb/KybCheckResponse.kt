/*
 * Holds the company registry reply, which Gson fills from snake_case keys: a list of officers and
 * a list of beneficial owners, each empty when the reply leaves it out. For each person only the
 * name is a non-null string. A person counts as active unless the reply says otherwise.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** What the business registry holds about the company: its officers and its beneficial owners. */
data class KybCheckResponse(
    @SerializedName("officers") val officers: List<KybOfficer> = emptyList(),
    @SerializedName("beneficial_owners") val beneficialOwners: List<KybBeneficialOwner> = emptyList(),
)

/**
 * An officer as the registry lists it. The name is empty when absent, and the role and the
 * designation are separate optional fields.
 */
data class KybOfficer(
    @SerializedName("name") val name: String = "",
    @SerializedName("role") val role: String? = null,
    @SerializedName("designation") val designation: String? = null,
    @SerializedName("nationality") val nationality: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
)

/** [effectiveOwnershipPercent] may come as a fraction (a value up to 1). */
data class KybBeneficialOwner(
    @SerializedName("name") val name: String = "",
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    @SerializedName("entity_type") val entityType: String? = null,
    @SerializedName("roles") val roles: List<String> = emptyList(),
    @SerializedName("email") val email: String? = null,
    @SerializedName("effective_ownership_percent") val effectiveOwnershipPercent: Double? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
)
