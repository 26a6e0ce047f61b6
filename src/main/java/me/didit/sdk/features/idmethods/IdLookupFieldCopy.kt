package me.didit.sdk.features.idmethods

import android.content.Context

import me.didit.sdk.R
import me.didit.sdk.models.session.LookupRequestField

/**
 * Localized copy for the fields a lookup request asks for.
 *
 *  - the server's `label` is only a fallback; a known [LookupRequestField.key] maps to a `id_methods_field_*` label,
 *  - a server-authored `hint` is used as is,
 *  - the validation messages are assembled from [FieldValidationError] counts via format args.
 */
internal object IdLookupFieldCopy {

    /**
     * Keys not listed here show the server-provided label unchanged.
     */
    private val LABELS: Map<String, Int> = mapOf(
        "national_id" to R.string.id_methods_field_national_id,
        "identifier" to R.string.id_methods_field_identifier,
        "identifier_type" to R.string.id_methods_field_identifier_type,
        "tax_number" to R.string.id_methods_field_tax_number,
        "driving_licence_number" to R.string.id_methods_field_driving_licence_number,
        "ssn_last4" to R.string.id_methods_field_ssn_last4,
        "first_name" to R.string.id_methods_field_first_name,
        "last_name" to R.string.id_methods_field_last_name,
        "full_name" to R.string.id_methods_field_full_name,
        "date_of_birth" to R.string.id_methods_field_date_of_birth,
    )

    fun label(context: Context, field: LookupRequestField): String =
        LABELS[field.key]?.let { context.getString(it) } ?: field.label

    /**
     * The input hint shown under a format field. An explicit, server-authored [LookupRequestField.hint]
     * wins; otherwise one is derived from the declarative [LookupRequestField.format].
     * Null when the field has neither a hint nor a usable format.
     */
    fun hint(context: Context, field: LookupRequestField): String? {
        // A server hint wins even when the format carries length bounds.
        field.hint?.let { return it }

        // With neither a hint nor a format, no hint is shown.
        val format = field.format ?: return null
        val minLen = format.minLen
        val maxLen = format.maxLen
        return when {
            // Equal bounds read as an exact length, e.g. min 8 and max 8 give the exact-length
            // hint with 8.
            minLen != null && maxLen != null -> if (minLen == maxLen) {
                context.getString(
                    if (format.digitsOnly) R.string.id_methods_hint_exact_length_digits
                    else R.string.id_methods_hint_exact_length,
                    minLen,
                )
            } else {
                // Different bounds pass both as format args, e.g. min 6 then max 10.
                context.getString(
                    if (format.digitsOnly) R.string.id_methods_hint_range_digits
                    else R.string.id_methods_hint_range,
                    minLen,
                    maxLen,
                )
            }
            // Only one bound is set here, so the hint states just that limit.
            minLen != null -> context.getString(R.string.id_methods_hint_min_length, minLen)
            maxLen != null -> context.getString(R.string.id_methods_hint_max_length, maxLen)
            // A regex-only constraint has no length bounds, so fall back to the field's declared error message.
            format.regex != null -> field.error
            else -> null
        }
    }

    /** Localizes a [FieldValidationError] into a full, per-field error message. */
    fun errorMessage(context: Context, error: FieldValidationError): String = when (error.key) {
        FieldValidationErrorKey.REQUIRED -> context.getString(R.string.id_methods_error_required)
        FieldValidationErrorKey.DIGITS_ONLY -> context.getString(R.string.id_methods_error_digits_only)
        // Each length message gets the required count first and the actual length second.
        FieldValidationErrorKey.EXACT_LENGTH -> context.getString(
            R.string.id_methods_error_exact_length, error.count ?: 0, error.actual ?: 0,
        )
        FieldValidationErrorKey.EXACT_LENGTH_DIGITS -> context.getString(
            R.string.id_methods_error_exact_length_digits, error.count ?: 0, error.actual ?: 0,
        )
        FieldValidationErrorKey.MIN_LENGTH -> context.getString(
            R.string.id_methods_error_min_length, error.count ?: 0, error.actual ?: 0,
        )
        FieldValidationErrorKey.MAX_LENGTH -> context.getString(
            R.string.id_methods_error_max_length, error.count ?: 0, error.actual ?: 0,
        )
        FieldValidationErrorKey.CHECKSUM -> context.getString(R.string.id_methods_error_checksum)
        FieldValidationErrorKey.INVALID_FORMAT -> context.getString(R.string.id_methods_error_invalid_format)
        FieldValidationErrorKey.INVALID_OPTION -> context.getString(R.string.id_methods_error_invalid_option)
    }

    const val DATE_OF_BIRTH_KEY = "date_of_birth"
}
