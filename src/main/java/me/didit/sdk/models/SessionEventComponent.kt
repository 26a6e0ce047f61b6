package me.didit.sdk.models

/** The part of a screen an analytics event comes from; sent as its lower-case name. */
enum class SessionEventComponent {
    PRIMARY_BUTTON,
    DOCUMENT_CAMERA,
    FACE_CAMERA,
}
