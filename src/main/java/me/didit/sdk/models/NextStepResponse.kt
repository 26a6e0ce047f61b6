package me.didit.sdk.models

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/** A step's reply that moves the session on: the next step and the step data it changed. */
data class NextStepResponse(
    @SerializedName("next_step") val nextStep: String? = null,
    @SerializedName("step_data") val stepData: JsonObject? = null,
) {
    fun getNextStepEnum(): SessionCurrentStep = SessionCurrentStep.fromRaw(nextStep)

    /** [current] with every field that this reply's step data carries replaced. */
    fun applyTo(current: SessionStepData): SessionStepData {
        val changes = stepData ?: return current
        val merged = gson.toJsonTree(current).asJsonObject
        for ((key, value) in changes.entrySet()) merged.add(key, value)
        return gson.fromJson(merged, SessionStepData::class.java)
    }

    private companion object {
        val gson = Gson()
    }
}
