package me.didit.sdk.ui.flow

import me.didit.sdk.models.session.SessionCurrentStep

/**
 * State of the verification flow navigation.
 */
sealed class FlowState {
    /** Initial state before the flow starts */
    data object Start : FlowState()

    /**
     * @property step The server-provided step
     * @property instanceNumber Instance number of the step
     */
    data class Transition(
        val step: SessionCurrentStep,
        val instanceNumber: Int
    ) : FlowState()

    /**
     * A step of the flow.
     *
     * @property step The server-provided step
     * @property id Identifier of this step instance, 0 by default
     */
    data class Step(
        val step: SessionCurrentStep,
        val id: Int = 0
    ) : FlowState()

    // Flow terminated screens
    data object ResubmitInfo : FlowState()

    /**
     * Terminal state with no step or id; a data object has one instance, so equality and when
     * branches match it directly.
     */
    data object Error : FlowState()

    /**
     * Terminal state, also without payload.
     */
    data object Done : FlowState()

}
