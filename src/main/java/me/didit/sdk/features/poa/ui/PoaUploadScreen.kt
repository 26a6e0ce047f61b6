/*
 * Runs the proof-of-address upload step as one Compose screen. The user picks a photo or a file,
 * the file is checked for size and, for images, dimensions, and it is held in local state until
 * Confirm passes it to the coordinator's upload manager with the chosen country code, document
 * type and optional PDF password. Upload status, needsPassword and isIncorrectPassword are
 * collected from the manager; Success and Advanced statuses hand their payload to the coordinator.
 * A password dialog opens either when a picked PDF fails to open locally or when the manager asks
 * for one, and it then stages the PDF or retries the upload.
 */
package me.didit.sdk.features.poa.ui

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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import me.didit.sdk.features.document.components.SelectedPoaDocumentBadge
import me.didit.sdk.features.document.components.UploadInlineStatusView
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.PoaUploadManager
import me.didit.sdk.features.sandbox.SandboxSampleLoader
import me.didit.sdk.features.sandbox.ui.SandboxSingleSampleStrip
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.POADocumentType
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
 * Renders the header, the badges, the upload card, the sandbox sample strip and the inline status,
 * plus three dialogs driven by local flags. currentStep and totalSteps go only to the header. A
 * null onClose is passed through to the header unchanged.
 */
@Composable
fun PoaUploadScreen(
    coordinator: PoaCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The manager's flows are collected below, so each new status recomposes the screen and
    // re-keys the effects that watch it.
    val uploadManager = coordinator.uploadManager
    val uploadStatus by uploadManager.uploadStatus.collectAsState()
    val selectedDocumentType by coordinator.selectedDocumentType.collectAsState()
    val selectedCountryCode by coordinator.selectedCountryCode.collectAsState()
    // Recomputed only when the code changes; a null code gives a null country, which hides the
    // country badge.
    val selectedCountry = remember(selectedCountryCode) {
        selectedCountryCode?.let { Country.from(it) }
    }

    // Local state for selected file
    var selectedImage by remember { mutableStateOf<Bitmap?>(null) }
    // selectedImageData and selectedMimeType are what Confirm uploads. selectedImage is only the
    // preview and stays null for PDFs.
    var selectedImageData by remember { mutableStateOf<ByteArray?>(null) }
    var selectedMimeType by remember { mutableStateOf<String?>(null) }
    // Together with selectedImage, this decides hasSelection and so which bottom buttons appear.
    var selectedFileType by remember { mutableStateOf<FileTypeCategory?>(null) }
    var showPickerDialog by remember { mutableStateOf(false) }
    var showValidationError by remember { mutableStateOf(false) }
    var validationErrorMessage by remember { mutableStateOf("") }

    // PDF password state
    var showPdfPasswordModal by remember { mutableStateOf(false) }
    // Holds bytes of a PDF that failed to open locally until the password dialog's Continue copies
    // them into the selection. Cancel or dismiss drops them.
    var pendingPdfData by remember { mutableStateOf<ByteArray?>(null) }
    // Sent with the Confirm upload. It is cleared by clearSelection and by cancelling the dialog,
    // so a later file never carries an old password.
    var pendingPdfPassword by remember { mutableStateOf<String?>(null) }
    // Tells the password dialog which case opened it. False means the PDF was flagged locally
    // before any upload, so Continue stages the file. True means the manager asked for a password,
    // so Continue retries the upload directly.
    var isApiPasswordError by remember { mutableStateOf(false) }
    var passwordFieldValue by remember { mutableStateOf("") }

    // Collect needs password state from upload manager
    val needsPassword by uploadManager.needsPassword.collectAsState()
    // Only shown inside the dialog, and only when it was opened by the manager.
    val isIncorrectPassword by uploadManager.isIncorrectPassword.collectAsState()

    // Photo picker launcher
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            try {
                // A null stream or an undecodable bitmap ends the callback with no error dialog
                // and no change to the current selection.
                context.contentResolver.openInputStream(it)?.use { inputStream ->
                    val bitmap = BitmapFactory.decodeStream(inputStream)

                    if (bitmap != null) {
                        // validateImage fills in and shows the error dialog itself, so a false
                        // result needs no further handling here.
                        val isValid = validateImage(context, { validationErrorMessage = it}, { showValidationError = it}, bitmap)
                        if (isValid) {
                            // Resets the manager before taking the new file, so an error or result
                            // from an earlier upload does not stay on screen next to the new
                            // selection.
                            uploadManager.reset()
                            selectedImage = bitmap

                            // Photos are always re-encoded, so the upload is image/jpeg whatever
                            // format the picker returned.
                            val jpegData = ImageProcessor.compressForFileUpload(bitmap)
                            if (jpegData != null) {
                                selectedImageData = jpegData
                                selectedMimeType = "image/jpeg"
                                selectedFileType = FileTypeCategory.IMAGE
                            } else {
                                showError(context.getString(R.string.upload_error_processing_image), { validationErrorMessage = it }, { showValidationError = it })
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Only the exception message is logged, and only when SdkLogger is enabled. The
                // user always gets the generic processing error.
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[PoaUploadScreen] Photo picker error: ${e.message}")
                }
                showError(context.getString(R.string.upload_error_processing_image), { validationErrorMessage = it }, { showValidationError = it })
            }
        }
    }

    // Document picker launcher
    val documentPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let {
            try {
                // The MIME type comes from the content resolver. If it is null or is neither a PDF
                // nor an image, both branches are skipped and the file is ignored without a
                // message.
                val mimeType = context.contentResolver.getType(it)
                context.contentResolver.openInputStream(it)?.use { inputStream ->
                    val fileData = inputStream.readBytes()

                    if (mimeType == "application/pdf") {
                        // return@use leaves only the use block, which closes the stream and keeps
                        // the previous selection when the PDF is too large.
                        if (!validateFileData(context, { validationErrorMessage = it }, { showValidationError = it }, fileData)) return@use

                        uploadManager.reset()
                        // Check if PDF is encrypted before setting selectedFileType
                        val isEncrypted = isPdfEncrypted(context, it)
                        if (isEncrypted) {
                            pendingPdfData = fileData
                            isApiPasswordError = false
                            passwordFieldValue = ""
                            // The bytes are parked in pendingPdfData and are not yet selected, so
                            // Confirm cannot send them until a password is entered.
                            showPdfPasswordModal = true
                        } else {
                            // A PDF has no bitmap preview. The card shows it through
                            // selectedFileType, so any earlier preview image is cleared.
                            selectedImage = null
                            selectedImageData = fileData
                            selectedMimeType = mimeType
                            selectedFileType = FileTypeCategory.PDF
                        }
                    } else if (mimeType?.startsWith("image/") == true) {
                        // Decodes from the bytes already read. A null bitmap leaves the selection
                        // untouched with no error dialog.
                        val bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.size)
                        if (bitmap != null) {
                            val isValid = validateImage(context, { validationErrorMessage = it }, { showValidationError = it }, bitmap)
                            if (isValid) {
                                uploadManager.reset()
                                selectedImage = bitmap
                                // TIFF keeps its original bytes and MIME type. Every other image
                                // type is re-encoded, so a picked PNG, for example, uploads as
                                // image/jpeg.
                                if (mimeType == "image/tiff") {
                                    selectedImageData = fileData
                                    selectedMimeType = mimeType
                                    selectedFileType = FileTypeCategory.TIFF
                                } else {
                                    val jpegData = ImageProcessor.compressForFileUpload(bitmap)
                                    if (jpegData != null) {
                                        selectedImageData = jpegData
                                        selectedMimeType = "image/jpeg"
                                        selectedFileType = FileTypeCategory.IMAGE
                                    } else {
                                        showError(context.getString(R.string.upload_error_processing_image), { validationErrorMessage = it }, { showValidationError = it })
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // The same generic processing error covers read, decode and PDF-check failures.
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[PoaUploadScreen] Document picker error: ${e.message}")
                }
                showError(context.getString(R.string.upload_error_processing_image), { validationErrorMessage = it }, { showValidationError = it })
            }
        }
    }

    // Decides the bottom buttons: a preview bitmap counts, and so does a file type whose
    // shouldShowIcon is true, such as a PDF with no bitmap.
    val hasSelection = selectedImage != null || selectedFileType?.shouldShowIcon == true
    // The sample path skips validation and local selection. It uploads the bundled bill as JPEG
    // with no country, document type or password. If the bytes fail to load, nothing happens.
    val handleSampleSelected: () -> Unit = {
        val bytes = SandboxSampleLoader.loadJpegBytes(context, R.drawable.sandbox_sample_poa_utility_bill)
        if (bytes != null) {
            uploadManager.reset()
            scope.launch {
                uploadManager.uploadDocument(bytes, "image/jpeg")
            }
        }
    }

    // Keyed on the status, so it runs again on each status change. Success hands off the response
    // and Advanced hands off nextStep. The manager is reset before each hand-off.
    LaunchedEffect(uploadStatus) {
        when (val s = uploadStatus) {
            is UploadStatusState.Success -> {
                uploadManager.reset()
                coordinator.complete(s.response)
            }
            is UploadStatusState.Advanced -> {
                uploadManager.reset()
                coordinator.complete(s.nextStep)
            }
            else -> {}
        }
    }

    // Watch for needs password from upload manager
    LaunchedEffect(needsPassword) {
        // A manager request always opens the dialog in retry mode with an empty field. The effect
        // re-runs only when needsPassword changes value, and resetPasswordState is called once the
        // dialog is set up.
        if (needsPassword) {
            isApiPasswordError = true
            passwordFieldValue = ""
            showPdfPasswordModal = true
            uploadManager.resetPasswordState()
        }
    }

    // Main container
    ScreenContainer(modifier = modifier) {
        // Back is offered only when coordinator.canGoBack is true; otherwise the header gets a
        // null onBack.
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = if (coordinator.canGoBack) {
                { coordinator.goBack() }
            } else null,
            onClose = onClose
        )

        // Scrollable content
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title
            Text(
                text = stringResource(R.string.poa_upload_title),
                style = DiditTypography.title,
                color = ThemeManager.primary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            // Subtitle
            Text(
                text = stringResource(R.string.poa_upload_subtitle),
                style = DiditTypography.body,
                color = ThemeManager.secondary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // The row appears when at least one badge applies. Each badge has weight 1, so a
            // single badge fills the width and two badges split it evenly.
            if (selectedCountry != null || selectedDocumentType != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.Top
                ) {
                    if (selectedCountry != null) {
                        SelectedCountryBadge(country = selectedCountry, modifier = Modifier.weight(1f))
                    }
                    selectedDocumentType?.let {
                        SelectedPoaDocumentBadge(documentType = it, modifier = Modifier.weight(1f))
                    }
                }
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            }

            // InfoNote is used here with a single text argument.
            InfoNote(
                text = stringResource(R.string.poa_requirement_age)
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // isLoading comes from the upload status. Clearing goes through clearSelection, which
            // also resets the manager's state.
            DocumentUploadCard(
                title = stringResource(R.string.feature_proof_of_address),
                subtitle = stringResource(R.string.document_choose_from_device),
                allowedTypes = stringResource(R.string.poa_allowed_types),
                selectedImage = selectedImage,
                selectedFileType = selectedFileType,
                isLoading = uploadStatus.isLoading,
                onChooseFile = { showPickerDialog = true },
                onClearSelection = { clearSelection({ selectedImage = it}, { selectedImageData = it}, { selectedMimeType = it}, { selectedFileType = it}, { pendingPdfPassword = it}, uploadManager) }
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // Disabled while an upload is running, so a sample cannot start a second upload
            // alongside the first.
            SandboxSingleSampleStrip(
                sampleResId = R.drawable.sandbox_sample_poa_utility_bill,
                localeLabelResId = R.string.sandbox_sample_poa_utility_bill,
                enabled = !uploadStatus.isLoading,
                onClick = handleSampleSelected
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // Shows progress, error or result inline from the same status that drives the buttons.
            UploadInlineStatusView(
                status = uploadStatus,
                loadingMessage = stringResource(R.string.poa_processing_document)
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

            // Order matters: loading hides all buttons, and an error wins over a selection. So Try
            // again shows even with a file picked, and it clears the selection instead of
            // re-sending it.
            when {
                uploadStatus.isLoading -> {
                    // No buttons while loading
                }

                uploadStatus.isError -> {
                    PrimaryButton(
                        text = stringResource(R.string.common_try_again),
                        onClick = { clearSelection({ selectedImage = it}, { selectedImageData = it}, { selectedMimeType = it}, { selectedFileType = it}, { pendingPdfPassword = it}, uploadManager) }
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
                            onClick = { clearSelection({ selectedImage = it}, { selectedImageData = it}, { selectedMimeType = it}, { selectedFileType = it}, { pendingPdfPassword = it}, uploadManager) },
                            modifier = Modifier.weight(1f)
                        )
                        // Uploads only when both bytes and MIME type are set. pendingPdfPassword
                        // is passed as is, and it stays null unless the dialog's Continue stored
                        // one.
                        PrimaryButton(
                            text = stringResource(R.string.document_confirm),
                            modifier = Modifier.weight(1f),
                            onClick = {
                                val data = selectedImageData
                                val mimeType = selectedMimeType
                                if (data != null && mimeType != null) {
                                    scope.launch {
                                        uploadManager.uploadDocument(data, mimeType, selectedCountryCode, selectedDocumentType, pendingPdfPassword)
                                    }
                                }
                            }
                        )
                    }
                }

                else -> {
                    PrimaryButton(
                        text = stringResource(R.string.poa_upload_button),
                        onClick = { showPickerDialog = true }
                    )
                }
            }

            PoweredByView()
        }
    }

    // Photo/Document picker dialog
    if (showPickerDialog) {
        SdkAlertDialog(
            onDismissRequest = { showPickerDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showPickerDialog = false
                    photoPickerLauncher.launch("image/*")
                }) {
                    Text(stringResource(R.string.upload_choose_photo))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPickerDialog = false
                    documentPickerLauncher.launch(arrayOf("application/pdf", "image/*"))
                }) {
                    Text(stringResource(R.string.upload_choose_document))
                }
            },
            title = {
                Text(stringResource(R.string.document_choose_from_device))
            },
            text = null
        )
    }

    // Validation error dialog
    if (showValidationError) {
        // The message was set by showError before this flag became true, so the dialog always
        // shows the latest failure.
        SdkAlertDialog(
            onDismissRequest = { showValidationError = false },
            confirmButton = {
                TextButton(onClick = { showValidationError = false }) {
                    Text(stringResource(R.string.common_ok))
                }
            },
            title = {
                Text(stringResource(R.string.upload_error_title))
            },
            text = {
                Text(validationErrorMessage)
            }
        )
    }

    // PDF Password modal
    if (showPdfPasswordModal) {
        // Dismissing and Cancel do the same thing: they drop the parked PDF, the password and the
        // mode, and leave any earlier selection as it was. Continue is enabled only once the field
        // is non-empty.
        SdkAlertDialog(
            onDismissRequest = {
                showPdfPasswordModal = false
                pendingPdfData = null
                pendingPdfPassword = null
                isApiPasswordError = false
                passwordFieldValue = ""
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val password = passwordFieldValue
                        showPdfPasswordModal = false
                        pendingPdfPassword = password
                        if (isApiPasswordError) {
                            // Retry mode sends the typed password straight to the manager. It also
                            // remains in pendingPdfPassword, so a later Confirm resends it.
                            isApiPasswordError = false
                            scope.launch {
                                uploadManager.retryWithPassword(password)
                            }
                        } else {
                            // Local mode turns the parked PDF into the selection. The upload still
                            // waits for Confirm, which sends pendingPdfPassword with it.
                            selectedImage = null
                            selectedImageData = pendingPdfData
                            selectedMimeType = "application/pdf"
                            selectedFileType = FileTypeCategory.PDF
                            pendingPdfData = null
                        }
                        passwordFieldValue = ""
                    },
                    enabled = passwordFieldValue.isNotEmpty()
                ) {
                    Text(stringResource(R.string.common_continue))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPdfPasswordModal = false
                    pendingPdfData = null
                    pendingPdfPassword = null
                    isApiPasswordError = false
                    passwordFieldValue = ""
                }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = {
                Text(stringResource(R.string.pdf_password_title))
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The incorrect-password text and error colour appear only in retry mode when
                    // the manager also reports a wrong password. Otherwise the plain prompt shows.
                    Text(
                        text = if (isApiPasswordError && isIncorrectPassword) {
                            stringResource(R.string.pdf_password_incorrect)
                        } else {
                            stringResource(R.string.pdf_password_subtitle)
                        },
                        style = DiditTypography.body,
                        color = if (isApiPasswordError && isIncorrectPassword) DiditColors.error else ThemeManager.secondary
                    )
                    // The field is masked and single-line. Every path that opens or closes the
                    // dialog empties it.
                    OutlinedTextField(
                        value = passwordFieldValue,
                        onValueChange = { passwordFieldValue = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(stringResource(R.string.pdf_password_placeholder))
                        },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                }
            }
        )
    }
}

/**
 * The message is set before visibility, so the dialog never opens showing the previous message.
 */
private fun showError(
    message: String,
    setMessage: (String) -> Unit,
    setShow: (Boolean) -> Unit
) {
    setMessage(message)
    setShow(true)
}

/**
 * Dimensions are checked first, so a too-small image reports that and skips the size check. The
 * size is measured on a quality-100 JPEG re-encoding, not on the original file, and its MB value
 * is put into the message.
 */
private fun validateImage(
    context: Context,
    setMessage: (String) -> Unit,
    setShow: (Boolean) -> Unit,
    bitmap: Bitmap
): Boolean {
    if (!ImageProcessor.isImageDimensionsValid(bitmap)) {
        showError(context.getString(R.string.upload_error_image_too_small), setMessage, setShow)
        return false
    }

    val jpegData = ImageProcessor.compressToJpeg(bitmap, 100)
    val (isSizeValid, sizeMb) = ImageProcessor.isPoaFileSizeValid(jpegData, isPdf = false)
    if (!isSizeValid) {
        showError(
            context.getString(R.string.upload_error_file_too_large_with_size, sizeMb),
            setMessage,
            setShow
        )
        return false
    }

    return true
}

/**
 * Used only for PDFs. It checks size alone with isPdf = true and has no dimension check, and it
 * reports the MB value the same way as images.
 */
private fun validateFileData(
    context: Context,
    setMessage: (String) -> Unit,
    setShow: (Boolean) -> Unit,
    data: ByteArray
): Boolean {
    val (isSizeValid, sizeMb) = ImageProcessor.isPoaFileSizeValid(data, isPdf = true)
    if (!isSizeValid) {
        showError(
            context.getString(R.string.upload_error_file_too_large_with_size, sizeMb),
            setMessage,
            setShow
        )
        return false
    }

    return true
}

/**
 * A SecurityException from PdfRenderer is read as password protection and returns true. A null
 * descriptor or any other exception returns false, so a damaged or unreadable PDF is treated as a
 * normal one and staged for upload.
 */
private fun isPdfEncrypted(context: Context, uri: Uri): Boolean {
    return try {
        val fileDescriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: return false
        // Try to open with PdfRenderer — if it throws SecurityException, PDF is encrypted
        fileDescriptor.use { pfd ->
            PdfRenderer(pfd).close()
        }
        false
    } catch (_: SecurityException) {
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * Clear selected file
 */
private fun clearSelection(
    setSelectedImage: (Bitmap?) -> Unit,
    setSelectedImageData: (ByteArray?) -> Unit,
    setSelectedMimeType: (String?) -> Unit,
    setSelectedFileType: (FileTypeCategory?) -> Unit,
    setPendingPdfPassword: (String?) -> Unit,
    uploadManager: PoaUploadManager
) {
    // Clears only the selection and password. pendingPdfData and the dialog fields are left alone
    // because the password dialog manages them. The manager reset clears its upload status.
    setSelectedImage(null)
    setSelectedImageData(null)
    setSelectedMimeType(null)
    setSelectedFileType(null)
    setPendingPdfPassword(null)
    uploadManager.reset()
}
