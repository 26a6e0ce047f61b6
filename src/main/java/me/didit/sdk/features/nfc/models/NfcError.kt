package me.didit.sdk.features.nfc.models

/** Why a chip reading ended without a result. */
sealed class NfcError {
    /** The user left the scan. */
    data object SessionCancelled : NfcError()

    /** The chip refused access. */
    data object AuthenticationFailed : NfcError()

    /** The document left the phone's field before everything was read. */
    data object ConnectionLost : NfcError()

    /** The chip was read but the server did not take what was read. */
    data class UploadFailed(val message: String) : NfcError()
}
