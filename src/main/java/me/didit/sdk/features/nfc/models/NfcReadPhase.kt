package me.didit.sdk.features.nfc.models

/** Where a chip reading stands: the sheet shows one title, animation and progress per phase. */
enum class NfcReadPhase {
    /** No document chip in the phone's field yet. */
    WAITING,

    /** Opening access to the chip. */
    AUTHENTICATING,

    /** Reading the chip's data groups. */
    READING,
    SUCCESS,
    ERROR,
}
