package me.didit.sdk.features.idmethods

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import me.didit.sdk.models.session.LookupRequestField

/**
 * The ID-lookup form's fields and their checks. Each check reports the [FieldValidationErrorKey]
 * whose message [IdLookupFieldCopy.errorMessage] shows under the field.
 */
internal object IdLookupValidators {

    /** The fields the form shows: each key once, in the server's order; fields without a key are dropped. */
    fun formFields(requestFields: List<LookupRequestField>): List<LookupRequestField> =
        requestFields.filter { it.key.isNotBlank() }.distinctBy { it.key }

    /**
     * The first rule [value] breaks, or null when the field takes it. The value is checked as it
     * is sent, without surrounding spaces; lengths count characters.
     */
    fun validate(field: LookupRequestField, value: String): FieldValidationError? {
        val text = value.trim()
        if (text.isEmpty()) return FieldValidationError(FieldValidationErrorKey.REQUIRED)
        val format = field.format
        if (format != null) {
            val options = format.options.orEmpty()
            if (options.isNotEmpty() && options.none { it.equals(text, ignoreCase = true) }) {
                return FieldValidationError(FieldValidationErrorKey.INVALID_OPTION)
            }
            if (format.digitsOnly && !text.all { it in '0'..'9' }) {
                return FieldValidationError(FieldValidationErrorKey.DIGITS_ONLY)
            }
            val minLen = format.minLen
            val maxLen = format.maxLen
            val length = text.length
            // Equal bounds read as one exact length, as the field's hint says.
            if (minLen != null && minLen == maxLen) {
                if (length != minLen) {
                    val key = if (format.digitsOnly) FieldValidationErrorKey.EXACT_LENGTH_DIGITS else FieldValidationErrorKey.EXACT_LENGTH
                    return FieldValidationError(key, minLen, length)
                }
            } else {
                if (minLen != null && length < minLen) return FieldValidationError(FieldValidationErrorKey.MIN_LENGTH, minLen, length)
                if (maxLen != null && length > maxLen) return FieldValidationError(FieldValidationErrorKey.MAX_LENGTH, maxLen, length)
            }
            // A pattern the device cannot compile is left to the server.
            val regex = format.regex?.let { runCatching { Regex(it) }.getOrNull() }
            if (regex != null && !regex.matches(text)) return FieldValidationError(FieldValidationErrorKey.INVALID_FORMAT)
            if (format.checksum.equals(LUHN, ignoreCase = true) && !passesLuhn(text)) {
                return FieldValidationError(FieldValidationErrorKey.CHECKSUM)
            }
        }
        if (field.key == IdLookupFieldCopy.DATE_OF_BIRTH_KEY && !isPastDate(text)) {
            return FieldValidationError(FieldValidationErrorKey.INVALID_FORMAT)
        }
        return null
    }

    /** The errors of [fields] for [values], by field key; empty when the form can be sent. */
    fun validate(fields: List<LookupRequestField>, values: Map<String, String>): Map<String, FieldValidationError> =
        fields.mapNotNull { field -> validate(field, values[field.key].orEmpty())?.let { field.key to it } }.toMap()

    private const val LUHN = "luhn"

    /** Every second digit from the right is doubled; the digit sum of all must end in 0. */
    private fun passesLuhn(text: String): Boolean {
        if (!text.all { it in '0'..'9' }) return false
        val sum = text.reversed().mapIndexed { index, c ->
            val digit = c - '0'
            if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
        }.sum()
        return sum % 10 == 0
    }

    /** A real calendar date written YYYY-MM-DD, not in the future. */
    private fun isPastDate(text: String): Boolean {
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(text)) return false
        val date = try {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(text)
        } catch (e: ParseException) {
            null
        }
        return date != null && !date.after(Date())
    }
}
