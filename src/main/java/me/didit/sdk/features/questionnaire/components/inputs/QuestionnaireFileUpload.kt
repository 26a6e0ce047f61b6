/*
 * Lets a questionnaire question collect up to question.maxFiles attachments, picked from the
 * camera, the photo picker or a general document picker. Each picked URI goes through processFile,
 * which reads the bytes, re-encodes images as JPEG and probes PDFs. It then either appends a new
 * QuestionnaireFileInfo through onFilesChange or hands the PDF's details back so a password dialog
 * can be shown. The caller owns the file list: this composable never mutates it and only passes
 * new lists to onFilesChange. The component's own state is limited to which sheet or dialog is
 * open and the PDF waiting on that dialog.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import me.didit.sdk.R
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireFileInfo
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.dashedBorder
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun QuestionnaireFileUpload(
    question: QuestionnaireQuestion,
    files: List<QuestionnaireFileInfo>,
    onFilesChange: (List<QuestionnaireFileInfo>) -> Unit,
) {
    val context = LocalContext.current
    // Set to true by the dashed add box and back to false before any picker launches or when the
    // sheet is dismissed.
    val showSourceSheet = remember { mutableStateOf(false) }
    val showPasswordDialog = remember { mutableStateOf(false) }
    // These four pending values are filled together by the onPasswordNeeded callback and read only
    // by the dialog's confirm button; nothing clears them, so the next unopenable PDF simply
    // overwrites them.
    val pendingFileUri = remember { mutableStateOf<Uri?>(null) }
    val pendingFileName = remember { mutableStateOf("") }
    val pendingFileMimeType = remember { mutableStateOf("") }
    val pendingFileData = remember { mutableStateOf<ByteArray?>(null) }
    // Reset to an empty string on every path that closes the dialog, so a reopened dialog starts
    // blank.
    val passwordText = remember { mutableStateOf("") }
    // TakePicture reports only a success Boolean, so the target URI must be stored here before
    // cameraLauncher.launch and read back in the result callback.
    val cameraImageUri = remember { mutableStateOf<Uri?>(null) }
    val maxFiles = question.maxFiles
    val isImageType = question.type == QuestionType.IMAGE
    // For example, maxFiles 3 with three files gives false, which hides both the add box and the
    // allowed-types caption below it.
    val canAddFile = files.size < maxFiles

    // TakePicture writes the photo into the URI given at launch; success is false when the user
    // cancels, and then nothing changes.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            // Without a stored URI there is nothing to read, so the result is ignored.
            val uri = cameraImageUri.value ?: return@rememberLauncherForActivityResult
            // The three launcher callbacks share this handoff: when processFile reports an
            // unopenable PDF, its URI, name, type and bytes are parked and the password dialog is
            // opened.
            processFile(context, uri, files, maxFiles, onFilesChange) { isPdf, pdfUri, name, mimeType, data ->
                if (isPdf) {
                    pendingFileUri.value = pdfUri
                    pendingFileName.value = name
                    pendingFileMimeType.value = mimeType
                    pendingFileData.value = data
                    showPasswordDialog.value = true
                }
            }
        }
    }

    // The photo picker returns null when the user backs out, which leaves the list untouched.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            processFile(context, uri, files, maxFiles, onFilesChange) { isPdf, pdfUri, name, mimeType, data ->
                if (isPdf) {
                    pendingFileUri.value = pdfUri
                    pendingFileName.value = name
                    pendingFileMimeType.value = mimeType
                    pendingFileData.value = data
                    showPasswordDialog.value = true
                }
            }
        }
    }

    // GetContent receives the MIME filter chosen at launch and also returns null on cancel.
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            processFile(context, uri, files, maxFiles, onFilesChange) { isPdf, pdfUri, name, mimeType, data ->
                if (isPdf) {
                    pendingFileUri.value = pdfUri
                    pendingFileName.value = name
                    pendingFileMimeType.value = mimeType
                    pendingFileData.value = data
                    showPasswordDialog.value = true
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.Start,
    ) {
        // Show uploaded files
        for (fileInfo in files) {
            // Deletion filters by the random id rather than by URI, so picking the same file twice
            // creates two entries that can be removed independently.
            FileRow(
                fileInfo = fileInfo,
                onDelete = {
                    onFilesChange(files.filter { it.id != fileInfo.id })
                },
            )
        }

        // Add more button
        if (canAddFile) {
            // The clip comes before clickable so the touch ripple stays inside the rounded corners
            // drawn by dashedBorder.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
                    .clickable { showSourceSheet.value = true }
                    .dashedBorder(
                        color = ThemeManager.pillText.copy(alpha = 0.3f),
                        radius = DiditDimensions.radiusMedium,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(ThemeManager.surface2)
                            .padding(12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_document_upload),
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = ThemeManager.pillText,
                        )
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The label switches between image and file wording based on the question
                        // type.
                        Text(
                            text = stringResource(
                                if (isImageType) R.string.questionnaire_file_add_image else R.string.questionnaire_file_add_file,
                            ),
                            color = ThemeManager.primary,
                            style = DiditTypography.body,
                        )
                        Text(
                            text = stringResource(R.string.questionnaire_file_upload_subtitle),
                            color = ThemeManager.pillText.copy(alpha = 0.7f),
                            style = DiditTypography.caption,
                        )
                    }
                }
            }

            // This caption lists the allowed types and is shown only while another file can still
            // be added.
            Text(
                text = stringResource(
                    if (isImageType) R.string.questionnaire_file_allowed_image else R.string.questionnaire_file_allowed_all,
                ),
                color = ThemeManager.surface1,
                style = DiditTypography.smallCaption,
            )
        }
    }

    // Source picker bottom sheet
    if (showSourceSheet.value) {
        // The sheet takes 40% of the screen height.
        SdkBottomSheet(
            onDismiss = { showSourceSheet.value = false },
            containerColor = ThemeManager.background,
            heightFraction = 0.4f,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.questionnaire_file_select_source),
                    color = ThemeManager.onBackground,
                    style = DiditTypography.headline,
                    modifier = Modifier.padding(bottom = DiditDimensions.spacingMD),
                )

                // The camera and gallery options appear only for IMAGE questions; every other type
                // offers just the document picker.
                if (isImageType) {
                    Text(
                        text = stringResource(R.string.questionnaire_file_upload_camera),
                        color = ThemeManager.onBackground,
                        style = DiditTypography.body,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The sheet is hidden first so it is not left open behind the
                                // camera when the user returns.
                                showSourceSheet.value = false
                                // A fresh timestamped URI is made for each shot, so a new photo
                                // never overwrites the cache file of an earlier one.
                                val uri = createTempImageUri(context)
                                cameraImageUri.value = uri
                                cameraLauncher.launch(uri)
                            }
                            .padding(vertical = DiditDimensions.spacingMD),
                    )

                    Text(
                        text = stringResource(R.string.questionnaire_file_upload_gallery),
                        color = ThemeManager.onBackground,
                        style = DiditTypography.body,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                showSourceSheet.value = false
                                // ImageOnly keeps videos out of the picker.
                                galleryLauncher.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                            }
                            .padding(vertical = DiditDimensions.spacingMD),
                    )
                }

                Text(
                    text = stringResource(R.string.questionnaire_file_upload_document),
                    color = ThemeManager.onBackground,
                    style = DiditTypography.body,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            showSourceSheet.value = false
                            // IMAGE questions restrict the document picker to images; other
                            // questions accept any type.
                            documentLauncher.launch(if (isImageType) "image/*" else "*/*")
                        }
                        .padding(vertical = DiditDimensions.spacingMD),
                )

                Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
            }
        }
    }

    // Password dialog for PDFs
    if (showPasswordDialog.value) {
        // The dialog appears only after processFile has reported a PDF that PdfRenderer could not
        // open.
        SdkAlertDialog(
            onDismissRequest = {
                showPasswordDialog.value = false
                passwordText.value = ""
            },
            title = { Text(stringResource(R.string.questionnaire_file_password_required)) },
            text = {
                Column {
                    Text(stringResource(R.string.questionnaire_file_password_message))
                    Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                    val fieldTextStyle = DiditTypography.body.copy(color = ThemeManager.pillText)
                    val textFieldShape = RoundedCornerShape(ThemeManager.radiusButton)
                    OutlinedTextField(
                        value = passwordText.value,
                        onValueChange = { passwordText.value = it },
                        textStyle = fieldTextStyle,
                        placeholder = {
                            Text(stringResource(R.string.questionnaire_file_password_placeholder))
                        },
                        singleLine = true,
                        shape = textFieldShape,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = ThemeManager.surface2,
                            unfocusedContainerColor = ThemeManager.surface2,
                            cursorColor = ThemeManager.pillText,
                            focusedBorderColor = ThemeManager.surface2,
                            unfocusedBorderColor = ThemeManager.surface2,
                        ),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val data = pendingFileData.value
                    if (data != null) {
                        // If the pending URI is null, the handler returns before the hide lines
                        // below run, so the dialog stays open.
                        val fileInfo = QuestionnaireFileInfo(
                            id = UUID.randomUUID().toString(),
                            fileUri = pendingFileUri.value ?: return@TextButton,
                            fileName = pendingFileName.value,
                            mimeType = pendingFileMimeType.value,
                            data = data,
                        )
                        // The parked file is appended with the MIME type processFile reported and
                        // the bytes it read.
                        onFilesChange(files + fileInfo)
                    }
                    showPasswordDialog.value = false
                    passwordText.value = ""
                }) {
                    Text(stringResource(R.string.questionnaire_file_password_upload))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPasswordDialog.value = false
                    passwordText.value = ""
                }) {
                    Text(stringResource(R.string.questionnaire_file_password_cancel))
                }
            },
        )
    }
}

@Composable
private fun FileRow(fileInfo: QuestionnaireFileInfo, onDelete: () -> Unit) {
    // The category decides below whether a thumbnail or a type icon is drawn.
    val category = FileTypeCategory.from(fileInfo.mimeType, fileInfo.fileName)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
            .dashedBorder(
                color = ThemeManager.pillText.copy(alpha = 0.3f),
                radius = DiditDimensions.radiusMedium,
            )
            .padding(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // File preview
        Box(
            modifier = Modifier
                .size(60.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(ThemeManager.surface2.copy(alpha = 0.7f)),
            contentAlignment = Alignment.Center,
        ) {
            if (category == FileTypeCategory.IMAGE) {
                // The thumbnail loads from the original URI rather than from the re-encoded bytes
                // held in fileInfo.data.
                AsyncImage(
                    model = fileInfo.fileUri,
                    contentDescription = null,
                    modifier = Modifier.size(60.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Color.Unspecified keeps the icon's own colours instead of tinting it.
                Icon(
                    painter = painterResource(category.iconResId),
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = Color.Unspecified,
                )
            }
        }

        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

        // weight(1f) gives the text column all the remaining width, which keeps the delete button
        // pinned to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A single line keeps long file names from pushing the row taller.
            Text(
                text = fileInfo.fileName,
                color = ThemeManager.primary,
                style = DiditTypography.caption,
                maxLines = 1,
            )
            // The size shown is that of the stored bytes, which for images is the size after
            // compression, not of the picked file.
            Text(
                text = formatFileSize(fileInfo.data.size.toLong()),
                color = ThemeManager.secondary,
                style = DiditTypography.smallCaption,
            )
        }

        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

        // The caller supplies onDelete, which removes this entry by id.
        IconButton(
            onClick = onDelete,
            modifier = Modifier.size(32.dp),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = ThemeManager.semanticError,
            )
        }
    }
}

// ── Helpers ────────────────────────────────────────────────────────────────────

private fun processFile(
    context: Context,
    uri: Uri,
    currentFiles: List<QuestionnaireFileInfo>,
    maxFiles: Int,
    onFilesChange: (List<QuestionnaireFileInfo>) -> Unit,
    onPasswordNeeded: (Boolean, Uri, String, String, ByteArray) -> Unit,
) {
    // Any failure while reading or probing is swallowed, so a file that cannot be read leaves the
    // list unchanged and shows no message.
    try {
        val contentResolver = context.contentResolver
        // Providers that report no type fall back to a generic binary type, which then skips both
        // the image and PDF branches.
        val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
        val fileName = getFileName(context, uri)

        // A null stream ends processing without adding anything; otherwise the whole content is
        // read into memory.
        var data = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return

        // Compress images
        if (mimeType.startsWith("image/")) {
            data = compressImage(data)
        }

        // A PDF that cannot be opened is treated as password protected
        if (mimeType == "application/pdf") {
            // PdfRenderer throws when it cannot open the document, so any exception, including one
            // from a corrupt file, counts as encrypted; a null descriptor skips the probe and
            // counts as not encrypted.
            val isEncrypted = try {
                val fd = contentResolver.openFileDescriptor(uri, "r")
                fd?.use { PdfRenderer(it).close() }
                false
            } catch (_: Exception) {
                true
            }
            if (isEncrypted) {
                // The limit is not checked on this path; the parked data is the raw bytes that
                // were read.
                onPasswordNeeded(true, uri, fileName, mimeType, data)
                return
            }
        }

        // When the list is already full, the file is dropped with no callback.
        if (currentFiles.size < maxFiles) {
            val fileInfo = QuestionnaireFileInfo(
                id = UUID.randomUUID().toString(),
                fileUri = uri,
                fileName = fileName,
                mimeType = if (mimeType.startsWith("image/")) "image/jpeg" else mimeType,
                data = data,
            )
            onFilesChange(currentFiles + fileInfo)
        }
    } catch (_: SecurityException) {
        // Permission denied
    } catch (_: Exception) {
        // File read error
    }
}

/**
 * Compresses an image in two stages: it shrinks the picture to fit within maxDimension on its
 * longest side, then lowers JPEG quality in steps until the output is at most targetKB kilobytes
 * or the quality floor is reached.
 */
private fun compressImage(data: ByteArray, targetKB: Int = 300, maxDimension: Int = 1920): ByteArray {
    // A bounds-only decode reads the width and height without allocating any pixels.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(data, 0, data.size, options)

    val widthRatio = options.outWidth.toFloat() / maxDimension
    val heightRatio = options.outHeight.toFloat() / maxDimension
    // Example: a 4000x3000 image gives ratios 2.08 and 1.56, and truncating the larger one gives a
    // sample size of 2, so it decodes at about 2000x1500.
    val sampleSize = maxOf(widthRatio, heightRatio, 1f).toInt()

    val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize.coerceAtLeast(1) }
    // Bytes that BitmapFactory cannot decode are returned unchanged.
    val original = BitmapFactory.decodeByteArray(data, 0, data.size, decodeOptions) ?: return data

    // Example: for 2000x1500, scale = min(0.96, 1.28) = 0.96, which gives 1920x1440 with
    // filtering.
    val scaled = if (original.width > maxDimension || original.height > maxDimension) {
        val scale = minOf(maxDimension.toFloat() / original.width, maxDimension.toFloat() / original.height)
        val newWidth = (original.width * scale).toInt()
        val newHeight = (original.height * scale).toInt()
        Bitmap.createScaledBitmap(original, newWidth, newHeight, true)
    } else {
        original
    }

    // The loop encodes at quality 85, 75, 65 and so on down to 15, which is eight tries at most.
    // It stops as soon as the output fits in 300 KB (307200 bytes), so the final result can still
    // be larger than the target.
    var quality = 85
    var result: ByteArray
    do {
        val stream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        result = stream.toByteArray()
        quality -= 10
    } while (result.size > targetKB * 1024 && quality > 10)

    // The scaled copy is recycled only when it is a separate bitmap, which avoids recycling the
    // same object twice.
    if (scaled != original) scaled.recycle()
    original.recycle()

    return result
}

/**
 * Returns the provider's display name from the first row, or "file" when there is no cursor, no
 * row, no name column or a null value.
 */
private fun getFileName(context: Context, uri: Uri): String {
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (cursor.moveToFirst() && nameIndex >= 0) {
            return cursor.getString(nameIndex) ?: "file"
        }
    }
    return "file"
}

private fun createTempImageUri(context: Context): Uri {
    // Only a path is built here; the camera app creates the file when it writes into the returned
    // URI.
    val tempFile = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
    // FileProvider resolves this authority only if the app declares a provider with it that covers
    // the cache directory.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", tempFile)
}

/**
 * Whole kilobytes are truncated by integer division, so 1536 bytes shows as "1 KB", while 1572864
 * bytes shows as "1.5 MB" using the default locale's decimal separator.
 */
private fun formatFileSize(bytes: Long): String {
    return when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    }
}
