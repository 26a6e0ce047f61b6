package me.didit.sdk.features.questionnaire

import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/** Sends the questionnaire's answers; the reply names the session's next step. */
internal object QuestionnaireApi {
    /**
     * One multipart request: the answers of [questions] as JSON (`{id: {"value", "text"?}}`) in the
     * `answers` part, and each file of a file or image question as a `files[id]` part.
     */
    suspend fun submit(questions: List<QuestionnaireQuestion>, answers: Map<String, QuestionnaireAnswerValue>): NextStepResponse {
        val values = questions.mapNotNull { q ->
            answers[q.id]?.takeUnless { it.isEmpty }?.toSubmissionValue(q)?.let { q.id to it }
        }.toMap()
        val files = questions.flatMap { q ->
            (answers[q.id] as? QuestionnaireAnswerValue.Files)?.value.orEmpty().map { q.id to it }
        }
        return ApiClient.postMultipart(ApiClient.sessionUrl("questionnaire/"), NextStepResponse::class.java) {
            addFormDataPart("answers", ApiClient.gson.toJson(values))
            for ((id, file) in files) {
                addFormDataPart("files[$id]", file.fileName, file.data.toRequestBody(file.mimeType.toMediaTypeOrNull()))
            }
        }
    }
}
