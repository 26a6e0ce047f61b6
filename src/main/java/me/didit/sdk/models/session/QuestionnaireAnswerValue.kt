/*
 * Models one questionnaire answer as one of nine sealed variants. Read-only properties give views
 * of that answer: whether it counts as empty, a flat string, a list of strings, and the free text
 * attached to a choice. toSubmissionValue turns it into a map whose "value" entry holds the
 * answer's data, with a "text" entry for choice extra text. Files and Empty produce no submission
 * map.
 */
package me.didit.sdk.models.session

import me.didit.sdk.core.utils.CountryUtils

sealed class QuestionnaireAnswerValue {
    data class Text(val value: String) : QuestionnaireAnswerValue()
    data class Number(val value: kotlin.Double) : QuestionnaireAnswerValue()
    data class BooleanValue(val value: Boolean) : QuestionnaireAnswerValue()
    data class Phone(val value: PhoneNumberData) : QuestionnaireAnswerValue()
    data class Address(val value: AddressData) : QuestionnaireAnswerValue()
    data class SingleChoice(val value: String, val extraText: String? = null) : QuestionnaireAnswerValue()
    data class MultipleChoice(val values: List<String>, val extraText: String? = null) : QuestionnaireAnswerValue()
    data class Files(val value: List<QuestionnaireFileInfo>) : QuestionnaireAnswerValue()
    data object Empty : QuestionnaireAnswerValue()

    val isEmpty: Boolean
        get() {
            // Text counts as empty when it holds only whitespace. Number and BooleanValue are
            // never empty, so 0.0 or false still count as answered.
            return when (this) {
                is Text -> this.value.trim().isEmpty()
                is Number -> false
                is BooleanValue -> false
                is Phone -> this.value.isEmpty
                is Address -> this.value.isEmpty
                is SingleChoice -> this.value.isEmpty()
                is MultipleChoice -> this.values.isEmpty()
                is Files -> this.value.isEmpty()
                Empty -> true
            }
        }

    val stringValue: String?
        get() {
            // MultipleChoice is joined with commas and no spaces, so ["a", "b"] becomes "a,b".
            // Phone, Address, Files and Empty have no string form and return null.
            return when (this) {
                is Text -> this.value
                is Number -> this.value.toString()
                is BooleanValue -> this.value.toString()
                is SingleChoice -> this.value
                is MultipleChoice -> this.values.joinToString(",")
                else -> null
            }
        }

    val arrayValue: List<String>
        get() {
            // SingleChoice and Text become a one-element list, so callers can treat every
            // choice-like answer as a list; other variants give an empty list.
            return when (this) {
                is MultipleChoice -> this.values
                is SingleChoice -> listOf(this.value)
                is Text -> listOf(this.value)
                else -> emptyList()
            }
        }

    val additionalText: String?
        get() {
            return when (this) {
                is SingleChoice -> this.extraText
                is MultipleChoice -> this.extraText
                else -> null
            }
        }

    /**
     * Phone and Address are sent as nested maps under "value", while other answers put their data
     * directly under "value"; the question argument is not read here.
     */
    fun toSubmissionValue(question: QuestionnaireQuestion): Map<String, Any>? {
        return when (this) {
            is Text -> mapOf("value" to this.value)

            is Number -> mapOf("value" to this.value)

            is BooleanValue -> mapOf("value" to this.value)

            is Phone -> mapOf(
                "value" to mapOf(
                    "countryCode" to this.value.countryCode,
                    "callingCode" to this.value.callingCode,
                    "number" to this.value.number
                )
            )

            is Address -> {
                // When alpha2ToAlpha3 returns null, the country is sent exactly as entered.
                val country = CountryUtils.alpha2ToAlpha3(this.value.country) ?: this.value.country
                mapOf(
                    "value" to mapOf(
                        "street" to this.value.street,
                        "streetExtraInfo" to this.value.streetExtraInfo,
                        "city" to this.value.city,
                        "state" to this.value.state,
                        "postalCode" to this.value.postalCode,
                        "country" to country
                    )
                )
            }

            is SingleChoice -> {
                val result = mutableMapOf<String, Any>("value" to this.value)
                // The "text" key is added only when extraText is non-null; an empty string is
                // still added.
                this.extraText?.let { result["text"] = it }
                result
            }

            is MultipleChoice -> {
                val result = mutableMapOf<String, Any>("value" to this.values)
                this.extraText?.let { result["text"] = it }
                result
            }

            is Files, Empty -> null
        }
    }
}
