package me.didit.sdk.features.nfc.models

/** What a chip reading gave: each data group's name (e.g. "DG1", "SOD") and its bytes, in read order. */
class NfcReadResult(val dataGroups: Map<String, ByteArray>)
