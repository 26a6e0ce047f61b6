package me.didit.sdk.models

/** The step an analytics event belongs to; sent as its lower-case name. */
enum class SessionEventStep {
    DOCUMENT_SELECT_DOCUMENT_AND_COUNTRY,
    DOCUMENT_QUALITY_CHECK,
    FACE_PASSIVE_LIVENESS,
}
