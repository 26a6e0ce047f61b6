package me.didit.sdk.features.idmethods

import me.didit.sdk.models.NextStepResponse

/**
 * Classified id-lookup submit response:
 *  - [Attempt] — a lookup result.
 *  - [StepAdvanced] — the workflow advanced to a next step.
 *  - [Pending] — a pending verification id to be settled later.
 */
internal sealed class IdLookupResponse {
    data class Attempt(val result: IdLookupResult) : IdLookupResponse()

    /**
     * Carries only the verification id; the outcome is settled later rather than returned here.
     */
    data class Pending(val verificationId: String) : IdLookupResponse()

    data class StepAdvanced(val response: NextStepResponse) : IdLookupResponse()
}
