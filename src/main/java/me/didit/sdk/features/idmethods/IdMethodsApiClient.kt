package me.didit.sdk.features.idmethods

import com.google.gson.annotations.SerializedName
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import okhttp3.HttpUrl.Companion.toHttpUrl

internal data class WalletSignInStartRaw(
    @SerializedName("authorize_url") val authorizeUrl: String? = null,
)

internal data class WalletSignInStatusRaw(
    @SerializedName("next_action") val nextAction: String? = null,
    @SerializedName("next_step") val nextStep: String? = null,
)

/** Where a wallet sign-in stands; [nextStep] is where the session is once it ended the step. */
internal data class WalletSignInStatus(
    val nextAction: WalletNextAction,
    val nextStep: String?,
)

/** The ID-methods calls of the running session: the lookup submit and the wallet sign-in. */
internal object IdMethodsApiClient {

    /** The form's values and the selfie (JPEG, base64) for a lookup in [countryCode]'s registry. */
    suspend fun submitLookup(countryCode: String, values: Map<String, String>, selfieBase64: String): IdLookupResponse =
        ApiClient.postJson(
            ApiClient.sessionUrl("id-lookup/"),
            mapOf("country_code" to countryCode, "fields" to values, "selfie" to selfieBase64),
            IdLookupResponseRaw::class.java,
        ).toResponse()

    /**
     * Starts a sign-in with the wallet [providerId] and returns the provider's authorize URL. A
     * relative URL is taken from the address of this call.
     */
    suspend fun startWalletSignIn(providerId: String, countryCode: String): String {
        val url = ApiClient.sessionUrl("id-methods/wallet/start/")
        val raw = ApiClient.postJson(
            url,
            mapOf("provider_id" to providerId, "country_code" to countryCode),
            WalletSignInStartRaw::class.java,
        )
        val authorizeUrl = raw.authorizeUrl ?: throw ApiException.Network("No authorize URL")
        return url.toHttpUrl().resolve(authorizeUrl)?.toString() ?: throw ApiException.Network("Invalid authorize URL")
    }

    /** What the provider has answered so far; an action this SDK does not know reads as waiting. */
    suspend fun walletStatus(providerId: String): WalletSignInStatus {
        val url = ApiClient.sessionUrl("id-methods/wallet/status/").toHttpUrl().newBuilder()
            .addQueryParameter("provider_id", providerId)
            .build()
        val raw = ApiClient.get(url.toString(), WalletSignInStatusRaw::class.java)
        val action = WalletNextAction.entries.firstOrNull { it.name.equals(raw.nextAction, ignoreCase = true) }
            ?: WalletNextAction.WAIT
        return WalletSignInStatus(action, raw.nextStep)
    }
}
