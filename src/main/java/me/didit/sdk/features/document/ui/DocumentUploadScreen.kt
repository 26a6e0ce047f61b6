/*
 * Runs the upload step for one side of an identity document. The user can pick a gallery image,
 * pick a PDF or image file, or tap a bundled sandbox sample, and the result is sent through
 * DocumentUploadManager. A picked file goes through the validation helpers into the remembered
 * selected* state, and the Confirm button passes that state to uploadDocument. The manager's
 * uploadStatus flow then drives a LaunchedEffect, which resets the manager and calls
 * onUploadComplete, onNeedBack or onAdvanced. A PDF password is requested either when PdfRenderer
 * finds the file encrypted before selection, or when the manager raises needsPassword after
 * submission, which leads to retryWithPassword.
 */
package me.didit.sdk.features.document.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.components.SelectedCountryBadge
import me.didit.sdk.features.document.components.SelectedDocumentBadge
import me.didit.sdk.features.document.components.UploadInlineStatusView
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.sandbox.SandboxSampleDocument
import me.didit.sdk.features.sandbox.SandboxSampleLoader
import me.didit.sdk.features.sandbox.ui.SandboxDocumentSampleStrip
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Upload document screen — gallery upload flow with file picker.
 */
@Composable
fun DocumentUploadScreen(
    side: DocumentUploadSide,
    country: Country?,
    type: DocumentType?,
    uploadManager: DocumentUploadManager,
    currentStep: Int,
    totalSteps: Int,
    canGoBack: Boolean,
    includesCameraScan: Boolean,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    /** Called when the user activates a bundled sample tile (before upload). */
    onSampleDocumentSelected: ((DocumentType, String) -> Unit)? = null,
    onBack: () -> Unit,
    onScanInstead: () -> Unit,
    onUploadComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit,
    onNeedBack: () -> Unit
) {
    // The picker callbacks run outside composition, so they use this context for the content
    // resolver and getString instead of stringResource.
    val context = LocalContext.current
    // Uploads are launched in this composition-bound scope, so they are cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // This one status picks the bottom buttons, disables the sample strip, feeds the inline status
    // view and drives the navigation effect below.
    val uploadStatus by uploadManager.uploadStatus.collectAsState()

    // Local state
    var validationErrorMessage by remember { mutableStateOf("") }
    // Gates the error dialog; showError always sets validationErrorMessage before setting this to
    // true.
    var showValidationError by remember { mutableStateOf(false) }
    // Preview bitmap only. It stays null for PDFs, which the card shows through selectedFileType
    // instead.
    var selectedImage by remember { mutableStateOf<Bitmap?>(null) }
    // The bytes actually uploaded. For ordinary images this is the JPEG from
    // compressForFileUpload, not the original file.
    var selectedImageData by remember { mutableStateOf<ByteArray?>(null) }
    // Sent with the data; the Confirm handler falls back to "image/jpeg" when this is null.
    var selectedMimeType by remember { mutableStateOf<String?>(null) }
    // Tells DocumentUploadCard how to show a selection that has no bitmap, and feeds hasSelection.
    var selectedFileType by remember { mutableStateOf<FileTypeCategory?>(null) }
    // Set by the card's choose-file action; both dialog buttons clear it before launching a
    // picker.
    var showPickerDialog by remember { mutableStateOf(false) }

    // PDF password modal state
    var showPdfPasswordModal by remember { mutableStateOf(false) }
    // Holds an encrypted PDF's bytes between picking and confirming the password; it is never
    // uploaded directly from here.
    var pendingPdfData by remember { mutableStateOf<ByteArray?>(null) }
    // Sent with the Confirm upload. Set by either password path; cleared by clearSelection and by
    // closing the modal.
    var pendingPdfPassword by remember { mutableStateOf<String?>(null) }
    // True when the server asked for the password of an upload already sent (retry it); false when
    // encryption was found locally before any upload.
    var isApiPasswordError by remember { mutableStateOf(false) }
    var passwordFieldValue by remember { mutableStateOf("") }
    // A rising edge opens the password modal through the effect below.
    val needsPassword by uploadManager.needsPassword.collectAsState()
    // Read only while the modal is open for a server-requested password, to switch to the
    // incorrect-password wording.
    val isIncorrectPassword by uploadManager.isIncorrectPassword.collectAsState()

    // Used by Cancel, Try Again and the card's remove action. It returns the manager to its idle
    // state as well. It does not touch pendingPdfData or the modal flags.
    fun clearSelection() {
        selectedImage = null
        selectedImageData = null
        selectedMimeType = null
        selectedFileType = null
        pendingPdfPassword = null
        uploadManager.reset()
    }

    // Photo picker
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Any exception from opening, decoding or compressing ends in the generic processing-image
        // error dialog.
        try {
            // If the resolver returns no stream, the pick is dropped without any message.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream)
                // An undecodable image (null bitmap) is dropped silently. When validateImage fails
                // it has already shown its own error dialog.
                if (bitmap != null && validateImage(context, { validationErrorMessage = it }, { showValidationError = it }, bitmap)) {
                    // Reset before assigning the new selection so an earlier error or status is
                    // not left showing next to it.
                    uploadManager.reset()
                    selectedImage = bitmap
                    // Gallery images are always re-encoded to JPEG; if that fails, the error
                    // dialog is shown.
                    val jpegData = ImageProcessor.compressForFileUpload(bitmap)
                    if (jpegData != null) {
                        selectedImageData = jpegData
                        selectedMimeType = "image/jpeg"
                        selectedFileType = FileTypeCategory.IMAGE
                    } else {
                        showError({ validationErrorMessage = it }, { showValidationError = it },
                            context.getString(R.string.upload_error_processing_image))
                    }
                }
            }
        } catch (e: Exception) {
            // Logging only happens when SdkLogger is enabled; the user still sees the dialog below
            // either way.
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DocumentUploadScreen] Photo picker error: ${e.message}")
            showError({ validationErrorMessage = it }, { showValidationError = it },
                context.getString(R.string.upload_error_processing_image))
        }
    }

    // Document picker (PDF + images)
    val documentPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            val mimeType = context.contentResolver.getType(uri)
            // Reads the whole file into memory; if no stream is available, nothing is selected.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@rememberLauncherForActivityResult

            if (mimeType == "application/pdf") {
                // PDFs only get a size check; there are no pixel dimensions to validate.
                if (!validateFileData(context, { validationErrorMessage = it }, { showValidationError = it }, bytes)) {
                    return@rememberLauncherForActivityResult
                }
                uploadManager.reset()
                // Encryption is tested by reopening the URI as a file descriptor, not by parsing
                // the bytes already read.
                if (isPdfEncrypted(context, uri)) {
                    // Encrypted case: the current selection stays as it is until the password is
                    // confirmed, and the modal opens fresh in local mode with an empty field.
                    pendingPdfData = bytes
                    isApiPasswordError = false
                    passwordFieldValue = ""
                    showPdfPasswordModal = true
                } else {
                    // Unencrypted PDF: the original bytes and MIME type are kept, with no preview
                    // bitmap.
                    selectedImage = null
                    selectedImageData = bytes
                    selectedMimeType = mimeType
                    selectedFileType = FileTypeCategory.PDF
                }
            } else if (mimeType != null && mimeType.startsWith("image/")) {
                // Decoded so the image can be validated and previewed.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap != null && validateImage(context, { validationErrorMessage = it }, { showValidationError = it }, bitmap)) {
                    uploadManager.reset()
                    selectedImage = bitmap
                    // TIFF keeps its original bytes and MIME type. Every other image type is
                    // recompressed to JPEG, as in the photo picker.
                    if (mimeType == "image/tiff") {
                        selectedImageData = bytes
                        selectedMimeType = mimeType
                        selectedFileType = FileTypeCategory.TIFF
                    } else {
                        val jpegData = ImageProcessor.compressForFileUpload(bitmap)
                        if (jpegData != null) {
                            selectedImageData = jpegData
                            selectedMimeType = "image/jpeg"
                            selectedFileType = FileTypeCategory.IMAGE
                        } else {
                            showError({ validationErrorMessage = it }, { showValidationError = it },
                                context.getString(R.string.upload_error_processing_image))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DocumentUploadScreen] Document picker error: ${e.message}")
            showError({ validationErrorMessage = it }, { showValidationError = it },
                context.getString(R.string.upload_error_processing_image))
        }
    }

    // True whenever a bitmap exists. Otherwise it depends on shouldShowIcon of the file type (for
    // example a PDF selection), and is false when there is no type.
    val hasSelection = when (selectedImage) {
        null -> selectedFileType?.shouldShowIcon ?: false
        else -> true
    }

    // Samples upload at once, with no Confirm step and no password. The back side uses backRes and
    // falls back to frontRes when the sample has none. If the bytes fail to load, nothing happens.
    val handleSampleSelected: (SandboxSampleDocument) -> Unit = { sample ->
        val isBackSide = side == DocumentUploadSide.BACK
        val res = if (isBackSide) sample.backRes ?: sample.frontRes else sample.frontRes
        val bytes = SandboxSampleLoader.loadJpegBytes(context, res)
        if (bytes != null) {
            // The caller learns the sample's type and country before the upload starts.
            onSampleDocumentSelected?.invoke(sample.documentType, sample.country)
            uploadManager.reset()
            scope.launch {
                // sample.country is passed in the country-code slot, just as country?.code is in
                // the Confirm path.
                uploadManager.uploadDocument(bytes, "image/jpeg", isBackSide, sample.documentType, sample.country, null)
            }
        }
    }

    // Handle upload status changes
    LaunchedEffect(uploadStatus) {
        // Reset comes before each callback. The reset changes uploadStatus, which restarts this
        // effect into the no-op branch, so each terminal status is handled once. Loading, error
        // and other states are left to the UI.
        when (val status = uploadStatus) {
            is UploadStatusState.Success -> {
                uploadManager.reset()
                onUploadComplete(status.response)
            }
            is UploadStatusState.NeedBack -> {
                uploadManager.reset()
                onNeedBack()
            }
            is UploadStatusState.Advanced -> {
                uploadManager.reset()
                onAdvanced(status.nextStep)
            }
            else -> {}
        }
    }

    // Detect API password requirement
    LaunchedEffect(needsPassword) {
        // The server needs a password for the file already sent. resetPasswordState clears the
        // flag so a later request is a new change that restarts this effect.
        if (needsPassword) {
            isApiPasswordError = true
            passwordFieldValue = ""
            showPdfPasswordModal = true
            uploadManager.resetPasswordState()
        }
    }

    // ScreenContainer holds the header, a weighted scrollable content column and a fixed bottom
    // button column.
    ScreenContainer(modifier = modifier) {
        // Header with progress
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = if (canGoBack) onBack else null,
            onClose = onClose
        )

        // Content
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG)
        ) {
            Text(
                text = stringResource(side.titleResId),
                style = DiditTypography.title,
                color = ThemeManager.primary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            Text(
                text = stringResource(R.string.document_choose_from_device),
                style = DiditTypography.body,
                color = ThemeManager.secondary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Selected country & document badges
            if (country != null || type != null) {
                // IntrinsicSize.Max lets both badges stretch to the taller one's height. Each
                // badge has weight 1f, so a lone badge fills the row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.Top
                ) {
                    if (country != null) {
                        SelectedCountryBadge(country = country, modifier = Modifier.weight(1f))
                    }
                    if (type != null) {
                        // The badge is still shown when no country is known; countryCode is then
                        // null.
                        SelectedDocumentBadge(documentType = type, countryCode = country?.code, modifier = Modifier.weight(1f))
                    }
                }
                Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
            }

            // The trailing positional lambda is the card's clear action. The card is told when an
            // upload is in progress so it can reflect it.
            DocumentUploadCard(
                title = stringResource(side.titleResId),
                subtitle = stringResource(R.string.document_choose_from_device),
                allowedTypes = stringResource(R.string.document_allowed_types),
                selectedImage = selectedImage,
                selectedFileType = selectedFileType,
                isLoading = uploadStatus.isLoading,
                onChooseFile = { showPickerDialog = true },
                { clearSelection() },
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // Disabled while uploading, so a sample tap cannot start a second upload.
            SandboxDocumentSampleStrip(
                countryCode = country?.code,
                documentType = type,
                isBackSide = side == DocumentUploadSide.BACK,
                enabled = !uploadStatus.isLoading,
                onSampleSelected = handleSampleSelected,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // Shows the loading message and the manager's status inline; the dialogs only cover
            // local validation errors.
            UploadInlineStatusView(
                status = uploadStatus,
                loadingMessage = stringResource(R.string.upload_processing),
            )
        }

        // Bottom buttons
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ButtonSeparator()

            // Branches are checked in order: loading hides all actions, error offers Try Again, a
            // selection offers Cancel/Confirm, otherwise there is an optional scan button.
            when {
                uploadStatus.isLoading -> {}
                // Try Again goes through clearSelection, which also resets the manager, so the
                // error state clears and the picker flow starts over.
                uploadStatus.isError -> {
                    PrimaryButton(
                        text = stringResource(R.string.common_try_again),
                        onClick = { clearSelection() }
                    )
                }
                hasSelection -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                        verticalAlignment = Alignment.Top
                    ) {
                        SecondaryButton(
                            text = stringResource(R.string.common_cancel),
                            onClick = { clearSelection() },
                            modifier = Modifier.weight(1f)
                        )
                        PrimaryButton(
                            text = stringResource(R.string.document_confirm),
                            onClick = {
                                val documentType = type
                                val countryCode = country?.code
                                val isBackSide = side == DocumentUploadSide.BACK
                                scope.launch {
                                    // Type, country and side are captured at click time, but the
                                    // data, MIME type and password are read when the coroutine
                                    // runs. With no data, nothing is uploaded.
                                    val data = selectedImageData ?: return@launch
                                    // pendingPdfPassword is null unless a password was entered for
                                    // this selection.
                                    uploadManager.uploadDocument(
                                        data,
                                        selectedMimeType ?: "image/jpeg",
                                        isBackSide,
                                        documentType,
                                        countryCode,
                                        pendingPdfPassword
                                    )
                                }
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                else -> {
                    // With camera scan excluded and nothing selected, this area shows only the
                    // separator and PoweredByView.
                    if (includesCameraScan) {
                        PrimaryButton(
                            text = stringResource(side.takePhotoResId),
                            onClick = onScanInstead
                        )
                    }
                }
            }

            // Always shown, whatever the upload state.
            PoweredByView()
        }
    }

    // Photo picker dialog — pick image or PDF
    if (showPickerDialog) {
        SdkAlertDialog(
            onDismissRequest = { showPickerDialog = false },
            title = { Text(text = stringResource(R.string.document_choose_from_device)) },
            text = null,
            confirmButton = {
                TextButton(onClick = {
                    showPickerDialog = false
                    photoPickerLauncher.launch("image/*")
                }) {
                    Text(
                        text = stringResource(R.string.document_photo_library),
                        style = DiditTypography.button,
                        color = DiditColors.primary
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPickerDialog = false
                    documentPickerLauncher.launch(arrayOf("application/pdf", "image/*"))
                }) {
                    Text(
                        text = stringResource(R.string.document_pdf_files),
                        style = DiditTypography.button,
                        color = DiditColors.primary
                    )
                }
            }
        )
    }

    // Validation error dialog
    if (showValidationError) {
        // Shows whatever message showError last stored; closing only hides it and leaves the
        // message in place.
        SdkAlertDialog(
            onDismissRequest = { showValidationError = false },
            title = { Text(text = stringResource(R.string.common_error)) },
            text = { Text(text = validationErrorMessage) },
            confirmButton = {
                TextButton(onClick = { showValidationError = false }) {
                    Text(
                        text = stringResource(R.string.common_ok_capital),
                        style = DiditTypography.button,
                        color = DiditColors.primary
                    )
                }
            }
        )
    }

    // PDF password modal
    if (showPdfPasswordModal) {
        // Closing the modal discards the pending PDF and password. In the server-requested case,
        // no retry is sent and the manager's state is left as it is.
        SdkAlertDialog(
            onDismissRequest = {
                showPdfPasswordModal = false
                pendingPdfData = null
                pendingPdfPassword = null
                isApiPasswordError = false
                passwordFieldValue = ""
            },
            title = { Text(text = stringResource(R.string.pdf_password_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                    // The incorrect-password wording appears only when the modal was opened by the
                    // server and the manager reports the last password as wrong.
                    val subtitle = if (isApiPasswordError && isIncorrectPassword)
                        stringResource(R.string.pdf_password_incorrect)
                    else
                        stringResource(R.string.pdf_password_subtitle)

                    Text(
                        text = subtitle,
                        style = DiditTypography.body,
                        color = if (isApiPasswordError && isIncorrectPassword)
                            DiditColors.error else ThemeManager.secondary
                    )

                    // Input is masked; the confirm button stays disabled while the field is empty.
                    OutlinedTextField(
                        value = passwordFieldValue,
                        onValueChange = { passwordFieldValue = it },
                        placeholder = { Text(stringResource(R.string.pdf_password_hint)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = passwordFieldValue.isNotEmpty(),
                    onClick = {
                        val password = passwordFieldValue
                        showPdfPasswordModal = false
                        if (isApiPasswordError) {
                            // The server asked for the password of the file already submitted
                            isApiPasswordError = false
                            // Stored so that a later Confirm of the same selection also sends the
                            // password.
                            pendingPdfPassword = password
                            // The manager resends the submitted file; the outcome comes back
                            // through uploadStatus and the effects above.
                            scope.launch { uploadManager.retryWithPassword(password) }
                        } else {
                            // Local path: the password is not checked on the device. The PDF
                            // simply becomes the selection and the password goes with the Confirm
                            // upload.
                            val data = pendingPdfData
                            if (data != null) {
                                selectedImage = null
                                selectedImageData = data
                                selectedMimeType = "application/pdf"
                                selectedFileType = FileTypeCategory.PDF
                                pendingPdfPassword = password
                            }
                            // Cleared in both cases, so a second confirm cannot reuse stale bytes.
                            pendingPdfData = null
                        }
                    }
                ) {
                    Text(
                        text = stringResource(R.string.pdf_password_confirm),
                        style = DiditTypography.button,
                        color = DiditColors.primary
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showPdfPasswordModal = false
                        pendingPdfData = null
                        pendingPdfPassword = null
                        isApiPasswordError = false
                        passwordFieldValue = ""
                    }
                ) {
                    Text(
                        text = stringResource(R.string.common_cancel),
                        style = DiditTypography.button,
                        color = DiditColors.primary
                    )
                }
            }
        )
    }
}

// ── Helpers ──

private fun showError(
    setMessage: (String) -> Unit,
    setShow: (Boolean) -> Unit,
    message: String
) {
    // The message is set before the dialog flag so the dialog never shows an older message.
    setMessage(message)
    setShow(true)
}

/**
 * Returns false after showing the matching error dialog, so callers only drop the pick. Dimensions
 * are checked first, then size.
 */
private fun validateImage(
    context: Context,
    setMessage: (String) -> Unit,
    setShow: (Boolean) -> Unit,
    bitmap: Bitmap
): Boolean {
    // A too-small bitmap is rejected before any encoding work.
    if (!ImageProcessor.isImageDimensionsValid(bitmap)) {
        showError(setMessage, setShow, context.getString(R.string.upload_error_image_too_small))
        return false
    }

    // Size is measured on this quality-100 re-encoding of the bitmap, not on the picked file or on
    // the JPEG later uploaded.
    val imageData = ImageProcessor.compressToJpeg(bitmap, quality = 100)
    if (!ImageProcessor.isFileSizeValid(imageData)) {
        showError(setMessage, setShow, context.getString(R.string.upload_error_file_too_large))
        return false
    }

    return true
}

/**
 * Size-only check on raw bytes, used for PDFs, whose content is not decoded here.
 */
private fun validateFileData(
    context: Context,
    setMessage: (String) -> Unit,
    setShow: (Boolean) -> Unit,
    data: ByteArray
): Boolean {
    if (!ImageProcessor.isFileSizeValid(data)) {
        showError(setMessage, setShow, context.getString(R.string.upload_error_file_too_large))
        return false
    }
    return true
}

/**
 * PdfRenderer's constructor throws SecurityException for password-protected documents, which is
 * the only case reported as encrypted. A null descriptor or any other failure, such as a malformed
 * file, returns false, so the file is treated as an ordinary PDF.
 */
private fun isPdfEncrypted(context: Context, uri: Uri): Boolean {
    return try {
        val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: return false
        pfd.use {
            // Only construction matters, so the renderer is closed at once; use also closes the
            // descriptor.
            PdfRenderer(it).close()
            false // opened fine without password
        }
    } catch (e: SecurityException) {
        true // Encrypted PDFs throw SecurityException
    } catch (e: Exception) {
        false
    }
}
