package me.didit.sdk.features.idmethods

/** The ways a country may let the user prove their identity. */
enum class IdVerificationMethod {
    WALLET,
    DOCUMENT,
    ID_LOOKUP,
}
