/*
 * Holds the two selfie screens of an ID lookup. The intro explains the photo, and its buttons lead
 * on to the capture screen or back. The capture screen owns one front-camera CameraManager for as
 * long as it stays in composition and releases it when it leaves. It tracks four local flags:
 * camera permission, camera failure, a capture in progress and a failed capture. These flags
 * decide whether the preview, the take-photo button or the permission request is shown. A captured
 * JPEG goes to onSubmit as a base64 string, and the caller's isSubmitting keeps the button busy
 * while the submit runs.
 */
package me.didit.sdk.features.idmethods.ui

import android.Manifest
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.R
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.SelfiePreviewCircle
import me.didit.sdk.features.document.camera.captureSelfieJpeg
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Before the selfie of an ID lookup: why it is taken and how. */
@Composable
fun IdLookupSelfieIntroScreen(
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onTakeSelfie: () -> Unit,
    onGoBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The back arrow and the Go back button both call onGoBack.
    IdMethodMessageLayout(
        currentFeatureIndex = currentFeatureIndex,
        totalFeatures = totalFeatures,
        onClose = onClose,
        onBack = onGoBack,
        modifier = modifier,
        title = stringResource(R.string.id_methods_selfie_intro_title),
        description = stringResource(R.string.id_methods_selfie_intro_description),
        icon = {
            Icon(
                imageVector = Icons.Filled.Face,
                contentDescription = null,
                modifier = Modifier.size(DiditDimensions.iconHuge),
                tint = ThemeManager.button1,
            )
        },
    ) {
        PrimaryButton(text = stringResource(R.string.id_methods_take_selfie), onClick = onTakeSelfie, modifier = Modifier.fillMaxWidth())
        SecondaryButton(text = stringResource(R.string.common_go_back), onClick = onGoBack, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * The selfie itself: the front camera's preview in a circle (through [CameraManager]) and the
 * button that takes the photo; the photo goes to [onSubmit] as a base64 JPEG. Camera access is
 * asked for when the screen opens without it.
 */
@Composable
fun IdLookupSelfieScreen(
    isSubmitting: Boolean,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onSubmit: (String) -> Unit,
    onGoBack: () -> Unit,
    onUseAnotherMethod: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // This reads the permission once, at first composition. After that, only the permission
    // request's result changes it.
    var hasPermission by remember { mutableStateOf(CameraManager.isAuthorized(context)) }
    // Set by SelfiePreviewCircle when the camera cannot run; this screen never clears it, so the
    // preview stays off until the screen leaves composition.
    var cameraFailed by remember { mutableStateOf(false) }
    // Covers only the camera capture; the submit that follows is tracked by the caller's
    // isSubmitting.
    var isCapturing by remember { mutableStateOf(false) }
    // Shows the failure text until the next tap on the take-photo button clears it.
    var captureFailed by remember { mutableStateOf(false) }
    // Both a grant and a denial update hasPermission, so the buttons switch as soon as the user
    // answers.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission = it
    }
    // One CameraManager for each composition of this screen, using the front camera; remember
    // keeps it across recompositions.
    val cameraManager = remember { CameraManager(context, CameraSelector.DEFAULT_FRONT_CAMERA) }
    // The take-photo button stays disabled until the camera reports it has started.
    val isCameraReady by cameraManager.isInitialized.collectAsState()

    // The Unit key runs this once on entry, and it asks for the camera only when the permission is
    // not yet held.
    LaunchedEffect(Unit) {
        if (!hasPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    // Releases the camera when the screen leaves composition, including when a submit moves the
    // flow on.
    DisposableEffect(cameraManager) {
        onDispose { cameraManager.cleanup() }
    }

    // Each tap clears the last failure before capturing, and the callback ends the capture either
    // way. A null JPEG shows the failure text. NO_WRAP keeps the base64 on a single line, and each
    // 3 bytes become 4 characters.
    val takeSelfie: () -> Unit = {
        isCapturing = true
        captureFailed = false
        cameraManager.captureSelfieJpeg { jpeg ->
            isCapturing = false
            if (jpeg == null) captureFailed = true else onSubmit(Base64.encodeToString(jpeg, Base64.NO_WRAP))
        }
    }

    ScreenContainer(modifier = modifier) {
        // This header has a back arrow as well as close, both handled by the caller.
        FeatureStepsHeader(currentFeatureIndex + 1, totalFeatures, onBack = onGoBack, onClose = onClose)

        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.id_methods_selfie_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.id_methods_selfie_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
            )
            // The preview runs only with permission and no camera failure. Otherwise the circle
            // shows the text below: the camera-unavailable message after a failure, and the
            // permission message before that.
            SelfiePreviewCircle(
                cameraManager = cameraManager,
                showPreview = hasPermission && !cameraFailed,
                onCameraFailed = { cameraFailed = true },
            ) {
                Text(
                    text = stringResource(
                        if (cameraFailed) R.string.id_methods_camera_unavailable else R.string.id_methods_camera_permission
                    ),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(DiditDimensions.spacingXL),
                )
            }
            if (captureFailed) {
                Text(
                    text = stringResource(R.string.id_methods_selfie_failed),
                    style = DiditTypography.caption,
                    color = ThemeManager.semanticError,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Column(
            modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Without permission, the main button asks for it again instead of taking a photo.
            if (hasPermission) {
                // Disabled until the camera is ready and while a capture or submit runs. The
                // spinner covers both, so one tap cannot trigger two submits.
                PrimaryButton(
                    text = stringResource(R.string.id_methods_take_selfie),
                    onClick = takeSelfie,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isCameraReady && !isCapturing && !isSubmitting,
                    loading = isCapturing || isSubmitting,
                )
            } else {
                PrimaryButton(
                    text = stringResource(R.string.id_methods_allow_camera),
                    onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The other-methods button shows only when a handler is passed.
            onUseAnotherMethod?.let {
                SecondaryButton(text = stringResource(R.string.id_methods_use_another_method), onClick = it, modifier = Modifier.fillMaxWidth())
            }
            PoweredByView()
        }
    }
}
