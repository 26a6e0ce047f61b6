/*
 * Builds a choice from its raw form, turning a missing text-input flag into false.
 */
package me.didit.sdk.models.session

data class QuestionnaireChoice(
    val id: String,
    val label: String,
    val value: String,
    val requiresTextInput: Boolean
) {
    companion object {
        fun from(raw: QuestionnaireChoiceRaw): QuestionnaireChoice {
            return QuestionnaireChoice(
                id = raw.value,
                label = raw.label,
                value = raw.value,
                requiresTextInput = raw.requiresTextInput ?: false
            )
        }
    }
}
