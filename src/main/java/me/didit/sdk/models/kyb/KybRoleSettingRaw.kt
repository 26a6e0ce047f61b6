package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** How the session treats one key-party role. */
data class KybRoleSettingRaw(
    @SerializedName("role") val role: String = "",
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("allow_skip") val allowSkip: Boolean = false,
    @SerializedName("require_email") val requireEmail: Boolean = false,
)

private fun List<KybRoleSettingRaw>?.settingFor(role: String?): KybRoleSettingRaw? =
    this?.firstOrNull { role != null && it.role.equals(role, ignoreCase = true) }

/** A role without a setting is enabled. */
fun isRoleEnabled(role: String, settings: List<KybRoleSettingRaw>?): Boolean =
    settings.settingFor(role)?.enabled ?: true

/** The role's setting asks for an email, unless the party skips verification where that is allowed. */
fun partyRequiresEmail(role: String?, skipVerification: Boolean?, settings: List<KybRoleSettingRaw>?): Boolean {
    val setting = settings.settingFor(role) ?: return false
    if (skipVerification == true && setting.allowSkip) return false
    return setting.requireEmail
}
