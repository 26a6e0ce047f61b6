/*
 * One failed field check; count and actual fill the length-message format arguments, with null
 * read as zero.
 */
package me.didit.sdk.features.idmethods

internal data class FieldValidationError(
    val key: FieldValidationErrorKey,
    val count: Int? = null,
    val actual: Int? = null,
)
