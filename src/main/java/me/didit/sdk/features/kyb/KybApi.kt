/*
 * Calls the KYB endpoints through ApiClient and maps each JSON reply into a response type; every
 * path is resolved with ApiClient.sessionUrl. Company search and key people post JSON, step state
 * is a plain GET, and documents go up as a multipart form. KybCoordinator makes these calls and
 * acts on each reply.
 */
package me.didit.sdk.features.kyb

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.File
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybDocumentsResponse
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.session.SessionStepData
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody

/** Reply to a company search that found the company: the next step and the registry's check. */
internal data class KybSearchResponseRaw(
    @SerializedName("next_step") val nextStep: String? = null,
    @SerializedName("step_data") val stepData: JsonObject? = null,
    @SerializedName("kyb_check") val kybCheck: KybCheckResponse? = null,
)

/** The session's step data and the registry's check of its company, as a KYB step reads them. */
internal data class KybStepStateRaw(
    @SerializedName("step_data") val stepData: SessionStepData? = null,
    @SerializedName("kyb_check") val kybCheck: KybCheckResponse? = null,
)

/** The session's KYB endpoints. */
internal object KybApi {
    suspend fun searchCompany(countryCode: String, name: String, registrationNumber: String): KybSearchResponseRaw =
        ApiClient.postJson(
            ApiClient.sessionUrl("kyb/search/"),
            mapOf("country_code" to countryCode, "name" to name, "registration_number" to registrationNumber),
            KybSearchResponseRaw::class.java,
        )

    /**
     * The path is built from the step name, so step "documents" requests kyb/documents/.
     */
    suspend fun stepState(step: String): KybStepStateRaw =
        ApiClient.get(ApiClient.sessionUrl("kyb/$step/"), KybStepStateRaw::class.java)

    /**
     * The list goes out under the key key_people; the reply carries the next step to advance to.
     */
    suspend fun submitKeyPeople(people: List<KybKeyPersonInput>): NextStepResponse =
        ApiClient.postJson(ApiClient.sessionUrl("kyb/key-people/"), mapOf("key_people" to people), NextStepResponse::class.java)

    suspend fun uploadDocuments(group: String?, files: List<File>): KybDocumentsResponse =
        ApiClient.postMultipart(ApiClient.sessionUrl("kyb/documents/"), KybDocumentsResponse::class.java) {
            // A null group sends no document_group field. KybCoordinator passes null when every
            // configured group is already approved or when none are configured.
            if (group != null) addFormDataPart("document_group", group)
            // Each file becomes its own part under the same name, files, with its file name and a
            // type from mimeTypeOf.
            files.forEach { file -> addFormDataPart("files", file.name, file.asRequestBody(mimeTypeOf(file).toMediaType())) }
        }

    /**
     * The extension is lowercased first, so scan.PDF is sent as application/pdf. Anything not
     * listed, jpg and files with no extension included, is sent as image/jpeg.
     */
    private fun mimeTypeOf(file: File): String = when (file.extension.lowercase()) {
        "pdf" -> "application/pdf"
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }
}
