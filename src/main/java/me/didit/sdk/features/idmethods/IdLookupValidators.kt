package me.didit.sdk.features.idmethods

import me.didit.sdk.models.session.LookupRequestField

/**
 * SHELL written with the document step so that IdMethodsConfiguration compiles: the form shows
 * the fields the session asks for. The ID-methods work adds the field checks.
 */
internal object IdLookupValidators {
    fun formFields(requestFields: List<LookupRequestField>): List<LookupRequestField> = requestFields
}
