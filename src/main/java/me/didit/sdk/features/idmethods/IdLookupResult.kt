package me.didit.sdk.features.idmethods

import me.didit.sdk.core.network.ApiException
import me.didit.sdk.models.NextStepResponse

/**
 * One lookup attempt as the server judged it: the [outcome], what it asks for next, and the
 * attempts used of the allowance it reports. [nextStep] is where the session is once the attempt
 * ended the step.
 */
internal data class IdLookupResult(
    val verificationId: String?,
    val outcome: LookupOutcome,
    val nextAction: LookupNextAction,
    val attemptsUsed: Int?,
    val maxAttempts: Int?,
    val nextStep: String?,
)

/**
 * A reply with an outcome is an attempt; without one, a next step means the workflow moved on
 * and a bare verification id a lookup that is settled later. Outcomes and actions are read
 * case-insensitively; an unknown outcome counts as no match, an unknown action as a retry.
 */
internal fun IdLookupResponseRaw.toResponse(): IdLookupResponse {
    val outcome = outcome?.let { raw -> LookupOutcome.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: LookupOutcome.NO_MATCH }
    return when {
        outcome != null -> IdLookupResponse.Attempt(
            IdLookupResult(
                verificationId = verificationId,
                outcome = outcome,
                nextAction = LookupNextAction.entries.firstOrNull { it.name.equals(nextAction, ignoreCase = true) }
                    ?: LookupNextAction.RETRY,
                attemptsUsed = attemptsUsed,
                maxAttempts = maxAttempts,
                nextStep = nextStep,
            )
        )
        nextStep != null -> IdLookupResponse.StepAdvanced(NextStepResponse(nextStep = nextStep))
        verificationId != null -> IdLookupResponse.Pending(verificationId)
        else -> throw ApiException.Network("Unexpected response")
    }
}
