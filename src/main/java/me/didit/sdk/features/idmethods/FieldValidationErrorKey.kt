/*
 * Kinds of failed field checks; errorMessage maps each one to its own localized error string.
 */
package me.didit.sdk.features.idmethods

internal enum class FieldValidationErrorKey {
    REQUIRED,
    DIGITS_ONLY,
    EXACT_LENGTH,
    EXACT_LENGTH_DIGITS,
    MIN_LENGTH,
    MAX_LENGTH,
    CHECKSUM,
    INVALID_FORMAT,
    INVALID_OPTION,
}
