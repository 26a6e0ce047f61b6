package me.didit.sdk.ui.flow

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.SessionData
import me.didit.sdk.VerificationError
import me.didit.sdk.VerificationResult
import me.didit.sdk.VerificationStatus
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.SessionApi
import me.didit.sdk.core.network.SessionResponseRaw
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.models.session.WhiteLabelConfig
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Drives [FlowState] for one verification: loads the session, shows the server's current step,
 * moves on when a step hands back the next one, and ends once with a [VerificationResult].
 */
internal class VerificationFlowController(
    private val token: String,
    private val onEnd: (VerificationResult) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var state by mutableStateOf<FlowState>(FlowState.Start); private set
    private var steps: List<SessionCurrentStep> = emptyList()
    private var session: SessionData? = null
    private var instance = 0
    private var ended = false

    /** Number of steps of this session, for the screens' progress headers. */
    val totalFeatures: Int get() = steps.size.coerceAtLeast(1)

    /** 0-based position of [step] among the session's steps. */
    fun featureIndex(step: SessionCurrentStep): Int = steps.indexOf(step).coerceAtLeast(0)

    fun start() {
        scope.launch {
            try {
                val raw = SessionApi.session(token)
                raw.customization?.let { ThemeManager.applyWhiteLabel(WhiteLabelConfig.from(it)) }
                DiditSdk.updateSessionStepData(raw.stepData ?: SessionStepData())
                steps = raw.steps.map { SessionCurrentStep.fromRaw(it) }
                session = raw.toSessionData()
                show(SessionCurrentStep.fromRaw(raw.currentStep), raw.currentStep)
            } catch (e: ApiException.NotFound) {
                fail(VerificationError.SessionNotFound())
            } catch (e: Exception) {
                fail(VerificationError.Network(e.message ?: "Network error"))
            }
        }
    }

    /** A step's reply: merge the step data it carries, then show the step it names. */
    fun advance(response: NextStepResponse) {
        DiditSdk.getSessionStepData()?.let { DiditSdk.updateSessionStepData(response.applyTo(it)) }
        show(response.getNextStepEnum(), response.nextStep)
    }

    /** Shows [step]; the end completes the flow, a step without a screen fails it. */
    fun show(step: SessionCurrentStep, raw: String? = step.rawValue) {
        when (step) {
            SessionCurrentStep.COMPLETED -> complete()
            SessionCurrentStep.UNKNOWN -> fail(VerificationError.UnsupportedStep(raw ?: step.rawValue))
            else -> state = FlowState.Step(step, ++instance)
        }
    }

    fun close() = end(VerificationResult.Cancelled(session))

    fun fail(error: VerificationError) {
        state = FlowState.Error
        end(VerificationResult.Failed(error, session))
    }

    private fun complete() {
        scope.launch {
            // The final status is read again, since the last step may have changed it.
            val finalSession = try {
                SessionApi.session(token).toSessionData()
            } catch (e: Exception) {
                session
            }
            state = FlowState.Done
            if (finalSession != null) {
                end(VerificationResult.Completed(finalSession))
            } else {
                fail(VerificationError.Network("Session unavailable"))
            }
        }
    }

    private fun end(result: VerificationResult) {
        if (ended) return
        ended = true
        onEnd(result)
    }

    private fun SessionResponseRaw.toSessionData() =
        SessionData(sessionId, VerificationStatus.fromRawValue(status.orEmpty()))
}
