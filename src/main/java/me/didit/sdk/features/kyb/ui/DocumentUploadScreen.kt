/*
 * Runs the KYB document step, taking the user through the required document groups one at a time.
 * A file picked through either launcher is stored in a set of remembered states: bytes, MIME type,
 * category and preview bitmap. The footer then offers Cancel or Confirm, and doUpload writes the
 * bytes to a temporary cache file and hands it to the coordinator. Groups reported as approved are
 * added to completedGroups, which moves the active group to the next uncompleted one.
 * clearSelection resets the selection and both error sources before each pick, on cancel, on retry
 * and after a successful upload.
 */
package me.didit.sdk.features.kyb.ui

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.DocumentGroupCard
import me.didit.sdk.features.kyb.components.DocumentRequirementsCard
import me.didit.sdk.features.kyb.components.GroupState
import me.didit.sdk.features.kyb.components.getDocumentGroupLabel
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
 * KYB Document Upload screen.
 *
 * Displays the required document groups and lets the user upload
 * a document for each group in turn.
 */
@Composable
fun DocumentUploadScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    // This scope belongs to the composition, so any upload coroutine started by doUpload is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Both values are collected as state, so the screen recomposes when they change. isLoading
    // controls the error banner, the footer buttons and the upload card.
    val isLoading by coordinator.isLoading.collectAsState()
    val coordinatorError by coordinator.errorMessage.collectAsState()

    // The list is computed once and remembered, so the groups and their order stay fixed across
    // recompositions. That order decides which group becomes active next.
    val requiredGroups = remember { coordinator.getRequiredDocumentGroups() }
    // This is read again on every recomposition and may be null. The three values below are then
    // null as well and are passed to the cards unchanged.
    val sessionStepData = coordinator.sessionStepData
    val subtypeConfig = sessionStepData?.kybDocumentSubtypeConfig
    val requirements = sessionStepData?.kybDocumentRequirements
    val countryCode = sessionStepData?.kybCompany?.countryCode

    // Track which groups have been completed
    val completedGroups = remember { mutableStateOf(setOf<String>()) }

    // The pickers set these four selection states together, and clearSelection clears them
    // together. A PDF leaves selectedImage null because there is no preview bitmap for it.
    val selectedFileData = remember { mutableStateOf<ByteArray?>(null) }
    val selectedMimeType = remember { mutableStateOf<String?>(null) }
    val selectedFileType = remember { mutableStateOf<FileTypeCategory?>(null) }
    val selectedImage = remember { mutableStateOf<Bitmap?>(null) }
    val localUploadError = remember { mutableStateOf<String?>(null) }
    // This flag shows or hides the picker dialog at the end of the screen. Both the upload card
    // and the footer button set it.
    val showPickerDialog = remember { mutableStateOf(false) }

    // Combined error: local errors take priority over coordinator errors
    val currentError = localUploadError.value ?: coordinatorError

    val totalGroups = requiredGroups.size
    // The active group is the first required group that is not completed. It is null once all
    // groups are done, which hides the upload section. For example, with groups [A, B, C] and {A,
    // C} completed, B is active at index 1 and the pill reads "2 / 3".
    val activeGroup = requiredGroups.firstOrNull { it !in completedGroups.value }
    // The index is -1 only when no group is active. The header that uses it is not shown in that
    // case.
    val activeIndex = if (activeGroup != null) requiredGroups.indexOf(activeGroup) else -1
    val activeGroupLabel = activeGroup?.let { getDocumentGroupLabel(it) } ?: ""
    // An image counts as selected only once its bitmap has been decoded. A PDF counts by its
    // category alone.
    val hasFileSelected = selectedImage.value != null ||
        (selectedFileType.value == FileTypeCategory.PDF)

    // Photo picker
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // GetContent returns a null uri when the user backs out, and then nothing changes.
            try {
                val inputStream = context.contentResolver.openInputStream(it)
                // The stream is decoded first to check that it is a readable image. If decoding
                // gives null, the previous selection stays and no error is shown.
                val bitmap = inputStream?.use { stream ->
                    android.graphics.BitmapFactory.decodeStream(stream)
                }
                bitmap?.let {
                    // The old file and any stale error are cleared first, so they cannot mix with
                    // the new pick.
                    clearSelection(coordinator, selectedFileData, selectedMimeType,
                        selectedFileType, selectedImage, localUploadError)
                    selectedImage.value = it
                    // The content is opened a second time because decoding used up the first
                    // stream. The raw bytes are what gets uploaded, and the MIME type falls back
                    // to image/jpeg when the resolver reports none.
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        selectedFileData.value = stream.readBytes()
                        selectedMimeType.value = context.contentResolver.getType(uri) ?: "image/jpeg"
                        selectedFileType.value = FileTypeCategory.IMAGE
                    }
                }
            } catch (e: Exception) {
                // The exception is logged only when SDK logging is enabled. The user sees only the
                // generic upload error string.
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[KybDocUpload] Photo picker error: ${e.message}")
                }
                localUploadError.value = context.getString(R.string.kyb_documents_upload_error)
            }
        }
    }

    // Document picker (PDF + images)
    val documentPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let {
            try {
                // The resolver may report no type, and then neither branch below matches.
                val mimeType = context.contentResolver.getType(it)
                val inputStream = context.contentResolver.openInputStream(it)
                // If the stream cannot be opened, the callback returns before clearSelection, so
                // the earlier selection stays.
                val fileBytes = inputStream?.use { stream -> stream.readBytes() } ?: return@rememberLauncherForActivityResult

                // The selection is cleared after the bytes are read but before the type is
                // checked. A file of another type, such as text/plain, therefore leaves nothing
                // selected and sets no error.
                clearSelection(coordinator, selectedFileData, selectedMimeType,
                    selectedFileType, selectedImage, localUploadError)

                when {
                    // A PDF is matched by exact MIME type. It gets no bitmap, and hasFileSelected
                    // relies on its category instead.
                    mimeType == "application/pdf" -> {
                        selectedFileData.value = fileBytes
                        selectedMimeType.value = mimeType
                        selectedFileType.value = FileTypeCategory.PDF
                    }
                    mimeType?.startsWith("image/") == true -> {
                        // The bytes already read are decoded here, with no second stream. If
                        // decoding fails, the cleared selection stays empty.
                        val bitmap = android.graphics.BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.size)
                        if (bitmap != null) {
                            selectedImage.value = bitmap
                            selectedFileData.value = fileBytes
                            selectedMimeType.value = mimeType
                            selectedFileType.value = FileTypeCategory.IMAGE
                        }
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[KybDocUpload] Document picker error: ${e.message}")
                }
                localUploadError.value = context.getString(R.string.kyb_documents_upload_error)
            }
        }
    }

    // The layout is a header, a scrolling body and a footer that stays below the body.
    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = DiditDimensions.spacingXL)
    ) {
        FeatureStepsHeader(
            currentStep, totalSteps,
            onBack = { coordinator.goBack() },
            onClose = onClose
        )

        // weight(1f) gives the body the height left over, so the footer stays visible while the
        // body scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            Text(
                text = stringResource(R.string.kyb_documents_title),
                style = DiditTypography.title,
                color = ThemeManager.primary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            // The description string is formatted with the number of required groups.
            Text(
                text = stringResource(R.string.kyb_documents_description, totalGroups),
                style = DiditTypography.body,
                color = ThemeManager.secondary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Requirements come from session data and may be null here.
            DocumentRequirementsCard(requirements = requirements)

            // Document groups list
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A completed group takes priority over the active check, so at most one card is
                // ACTIVE. Every group after the active one is LOCKED.
                requiredGroups.forEachIndexed { index, group ->
                    val state = when {
                        group in completedGroups.value -> GroupState.COMPLETED
                        group == activeGroup -> GroupState.ACTIVE
                        else -> GroupState.LOCKED
                    }
                    // The index is the group's position in requiredGroups, not in the list of
                    // remaining groups.
                    DocumentGroupCard(
                        label = getDocumentGroupLabel(group),
                        groupKey = group,
                        subtypeConfig = subtypeConfig,
                        index = index,
                        state = state,
                        countryCode = countryCode
                    )
                }
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Upload section header
            if (activeGroup != null) {
                // This section shows only while a group is still uncompleted, so activeIndex is at
                // least 0 here.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.padding(bottom = 4.dp)
                ) {
                    // The pill shows the active group's position out of the total, counting from
                    // 1.
                    Text(
                        text = "${activeIndex + 1} / $totalGroups",
                        color = ThemeManager.pillText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .background(ThemeManager.surface2, RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 3.dp)
                    )
                    Text(
                        text = activeGroupLabel,
                        color = ThemeManager.primary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // The title uses the lowercased group label. Choosing a file opens the same picker
                // dialog as the footer button.
                DocumentUploadCard(
                    title = stringResource(R.string.kyb_documents_upload_your_doc, activeGroupLabel.lowercase()),
                    subtitle = stringResource(R.string.kyb_documents_choose_from_device),
                    allowedTypes = stringResource(R.string.kyb_documents_allowed_types),
                    selectedImage = selectedImage.value,
                    selectedFileType = selectedFileType.value,
                    isLoading = isLoading,
                    onChooseFile = { showPickerDialog.value = true },
                    onClearSelection = { clearSelection(coordinator, selectedFileData, selectedMimeType,
                        selectedFileType, selectedImage, localUploadError) }
                )
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        }

        // Footer
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = DiditDimensions.spacingSM, bottom = DiditDimensions.spacingSM),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Error banner
            if (currentError != null && !isLoading) {
                // The banner always shows the generic upload error string, not the text held in
                // currentError. It is hidden while loading.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            DiditColors.error.copy(alpha = 0.2f),
                            RoundedCornerShape(ThemeManager.radiusButton)
                        )
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = null,
                        tint = DiditColors.error,
                        modifier = Modifier.size(16.dp)
                    )
                    Text(
                        text = stringResource(R.string.kyb_documents_upload_error),
                        color = DiditColors.error,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            when {
                // Error state: show "Try again" which resets selection to allow re-picking
                currentError != null && !isLoading -> {
                    // Retry only clears the selection and both errors, so the user must pick a
                    // file again before uploading.
                    PrimaryButton(
                        text = stringResource(R.string.kyb_documents_try_again),
                        onClick = { clearSelection(coordinator, selectedFileData, selectedMimeType, selectedFileType,
                            selectedImage, localUploadError) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Selected file ready to upload: Cancel + Confirm
                hasFileSelected && !isLoading -> {
                    // This branch is reached only when there is no error and nothing is loading.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        SecondaryButton(
                            text = stringResource(R.string.kyb_documents_cancel),
                            onClick = { clearSelection(coordinator, selectedFileData, selectedMimeType, selectedFileType,
                                selectedImage, localUploadError) },
                            modifier = Modifier.weight(1f)
                        )
                        // The activeGroup captured in this composition is passed in, for use when
                        // the response has no document groups.
                        PrimaryButton(
                            text = stringResource(R.string.kyb_documents_confirm),
                            onClick = {
                                doUpload(activeGroup, coordinator, scope, selectedFileData, selectedMimeType,
                                    localUploadError, context, completedGroups, selectedFileType, selectedImage)
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                // Default / uploading state
                else -> {
                    // This branch covers both "nothing selected" and "upload in progress"; the
                    // label and the loading flag tell them apart.
                    val buttonText = if (isLoading) {
                        stringResource(R.string.kyb_documents_uploading)
                    } else {
                        stringResource(R.string.kyb_documents_upload_button)
                    }
                    // The button is enabled only while a group is active and nothing is loading.
                    // The check inside onClick repeats the first condition.
                    PrimaryButton(
                        text = buttonText,
                        onClick = {
                            if (activeGroup != null) {
                                showPickerDialog.value = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = activeGroup != null && !isLoading,
                        loading = isLoading
                    )
                }
            }

            // This footer line appears in every footer state.
            PoweredByView(modifier = Modifier.fillMaxWidth())
        }
    }

    // Picker Dialog
    if (showPickerDialog.value) {
        // The confirm button opens the image-only photo picker. The dismiss button opens the
        // document picker for any type, and the launcher callback then filters by MIME type.
        // Dismissing the dialog only hides it.
        SdkAlertDialog(
            onDismissRequest = { showPickerDialog.value = false },
            title = { Text(text = stringResource(R.string.kyb_documents_picker_title)) },
            confirmButton = {
                TextButton(onClick = {
                    showPickerDialog.value = false
                    photoPickerLauncher.launch("image/*")
                }) { Text(text = stringResource(R.string.kyb_documents_picker_photo)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPickerDialog.value = false
                    documentPickerLauncher.launch(arrayOf("*/*"))
                }) { Text(text = stringResource(R.string.kyb_documents_picker_document)) }
            }
        )
    }
}

/**
 * Resets all five local states and asks the coordinator to clear its error. Picking, cancelling,
 * retrying and a successful upload all go through this.
 */
private fun clearSelection(
    coordinator: KybCoordinator,
    selectedFileData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    selectedFileType: MutableState<FileTypeCategory?>,
    selectedImage: MutableState<Bitmap?>,
    localUploadError: MutableState<String?>
) {
    selectedFileData.value = null
    selectedMimeType.value = null
    selectedFileType.value = null
    selectedImage.value = null
    localUploadError.value = null
    coordinator.clearError()
}

/**
 * Uploads the current selection as a single temporary file and updates completedGroups from the
 * result. completedGroups and the selection are cleared only on success.
 */
private fun doUpload(
    currentActiveGroup: String?,
    coordinator: KybCoordinator,
    scope: kotlinx.coroutines.CoroutineScope,
    selectedFileData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    localUploadError: MutableState<String?>,
    context: android.content.Context,
    completedGroups: MutableState<Set<String>>,
    selectedFileType: MutableState<FileTypeCategory?>,
    selectedImage: MutableState<Bitmap?>
) {
    // If the bytes or the MIME type are missing, the function returns without launching anything.
    val fileData = selectedFileData.value ?: return
    val mimeType = selectedMimeType.value ?: return
    // Errors are cleared before the launch, so the footer leaves the error state while the upload
    // runs.
    coordinator.clearError()
    localUploadError.value = null
    scope.launch {
        var tempFile: File? = null
        try {
            // The extension is picked by substring match on the MIME type. For example, image/png
            // gives .png, and any type not matched, such as image/heic, gives .jpg.
            val extension = when {
                mimeType.contains("pdf") -> ".pdf"
                mimeType.contains("png") -> ".png"
                mimeType.contains("webp") -> ".webp"
                else -> ".jpg"
            }
            // createTempFile adds its own unique part between the prefix and the extension, inside
            // the app cache directory.
            tempFile = File.createTempFile("kyb_doc_", extension, context.cacheDir)
            tempFile.writeBytes(fileData)

            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[KybDocUpload] Uploading file: ${tempFile.name}, size=${tempFile.length()}, mime=$mimeType")
            }

            // The upload always sends a list holding exactly one file.
            val result = coordinator.uploadDocuments(listOf(tempFile))

            // Mark uploaded group(s) as completed based on response document_groups
            result.onSuccess { response ->
                val newCompleted = completedGroups.value.toMutableSet()
                // Every group in the response with approved above zero is marked, including groups
                // other than the active one. If the active group is not approved, it stays active.
                // For example, {A: 1 approved, B: 0} adds only A.
                val documentGroups = response.documentGroups
                if (documentGroups != null) {
                    // For each group with approved > 0, mark as completed
                    documentGroups.forEach { (groupKey, groupStatus) ->
                        if (groupStatus.approved > 0) {
                            newCompleted.add(groupKey)
                        }
                    }
                } else if (currentActiveGroup != null) {
                    // Fallback: mark the active group as completed on success
                    newCompleted.add(currentActiveGroup)
                }
                // Assigning a new set triggers recomposition, which recomputes activeGroup and the
                // card states.
                completedGroups.value = newCompleted
                clearSelection(coordinator, selectedFileData, selectedMimeType,
                    selectedFileType, selectedImage, localUploadError)
            }
            // On failure the selection is kept, but the footer switches to the retry state. The
            // error's own message is used before the generic string.
            result.onFailure { error ->
                // Set local error so the Retry button appears
                localUploadError.value = error.message ?: context.getString(R.string.kyb_documents_upload_error)
            }

            // On the normal path the temporary file is removed after both result handlers have
            // run.
            tempFile.delete()
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[KybDocUpload] Upload failed: ${e.message}")
            }
            // Failures while creating or writing the temp file, or thrown by the upload, end up
            // here and switch the footer to the retry state; the file written so far goes.
            tempFile?.delete()
            // Any exception's message, or the generic string when there is none, becomes the local
            // error. This takes priority over the coordinator's error.
            localUploadError.value = e.message ?: context.getString(R.string.kyb_documents_upload_error)
        }
    }
}
