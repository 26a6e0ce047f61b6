package me.didit.sdk.features.nfc

import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.didit.sdk.features.nfc.chip.ChipAccessDeniedException
import me.didit.sdk.features.nfc.chip.NfcChipReader
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.features.nfc.models.NfcReadPhase
import me.didit.sdk.features.nfc.models.NfcReadResult

/**
 * Reads a document's chip: waits for it, opens access, then reads its data groups one by one.
 * [progress] tells the phase and how much of the chip was read; the reading ends with a
 * [readResult] or an [error].
 */
class NfcManager internal constructor(private val reader: NfcChipReader) {
    data class ReadProgress(
        val phase: NfcReadPhase = NfcReadPhase.WAITING,
        /** Share of the chip's data groups read, 0 to 1. */
        val overallProgress: Float = 0f,
    )

    private val _progress = MutableStateFlow(ReadProgress())
    val progress: StateFlow<ReadProgress> = _progress.asStateFlow()

    private val _readResult = MutableStateFlow<NfcReadResult?>(null)
    val readResult: StateFlow<NfcReadResult?> = _readResult.asStateFlow()

    private val _error = MutableStateFlow<NfcError?>(null)
    val error: StateFlow<NfcError?> = _error.asStateFlow()

    private var reading: Job? = null

    /** Runs one reading; it returns when the reading ends or is stopped. */
    suspend fun read() = coroutineScope {
        reading = launch {
            try {
                val chip = reader.awaitChip()
                _progress.value = ReadProgress(NfcReadPhase.AUTHENTICATING)
                chip.authenticate()
                val names = chip.dataGroups
                val files = LinkedHashMap<String, ByteArray>()
                _progress.value = ReadProgress(NfcReadPhase.READING)
                for (name in names) {
                    files[name] = chip.read(name)
                    _progress.value = ReadProgress(NfcReadPhase.READING, files.size.toFloat() / names.size)
                }
                _progress.value = ReadProgress(NfcReadPhase.SUCCESS, 1f)
                _readResult.value = NfcReadResult(files)
            } catch (e: ChipAccessDeniedException) {
                stop(NfcError.AuthenticationFailed)
            } catch (e: IOException) {
                stop(NfcError.ConnectionLost)
            }
        }
    }

    /** Ends the reading with [error] (a reading already ended keeps its data but shows the error). */
    fun stop(error: NfcError) {
        reading?.cancel()
        _progress.value = _progress.value.copy(phase = NfcReadPhase.ERROR)
        _error.value = error
    }
}
