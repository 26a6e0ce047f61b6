/*
 * Runs the selfie step: it asks for camera permission, starts the front camera and streams its
 * frames into a FaceDetectionManager, whose current instruction drives the text and the circle's
 * border. One capture lambda serves both the detector's auto-capture and the manual button. It
 * stops frame processing, takes a JPEG and uploads it through FaceApiClient. On success the
 * server's next step goes to onAdvance; on any failure the detector is reset and frames resume, so
 * a new capture can follow.
 */
package me.didit.sdk.features.face.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.CameraErrorCodes
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.SelfiePreviewCircle
import me.didit.sdk.features.document.camera.captureSelfieJpeg
import me.didit.sdk.features.face.FaceApiClient
import me.didit.sdk.features.face.detection.FaceDetectionManager
import me.didit.sdk.features.face.models.FaceInstruction
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The selfie: the front camera's preview in a circle, its frames fed to [FaceDetectionManager],
 * whose instruction is shown and whose auto-capture takes the photo; the button to take it by hand
 * comes after the manager's delay, at once when auto-detection cannot run, and after a failed
 * upload. The photo is uploaded and the server's next step shown.
 */
@Composable
internal fun SelfieCaptureScreen(
    currentStep: Int,
    totalSteps: Int,
    onClose: () -> Unit,
    onAdvance: (NextStepResponse) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the current authorization, so an already granted permission skips the request
    // below; the launcher's result overwrites it either way.
    var hasPermission by remember { mutableStateOf(CameraManager.isAuthorized(context)) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
        if (!granted) {
            // A refusal is reported as a camera error of the face passive-liveness step, once for
            // each denied request.
            EventService.cameraErrorLog(
                CameraErrorCodes.NO_PERMISSIONS_GIVEN, SessionEventStep.FACE_PASSIVE_LIVENESS, SessionEventComponent.FACE_CAMERA,
            )
        }
    }
    LaunchedEffect(Unit) {
        // Runs once when the screen first composes; later requests come only from the allow-camera
        // button.
        if (!hasPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // Remembered so one detector and one camera serve the screen across recompositions; every
    // frame the camera hands over goes to processFrame until frame processing is turned off.
    val detectionManager = remember { FaceDetectionManager() }
    val cameraManager = remember {
        CameraManager(context, CameraSelector.DEFAULT_FRONT_CAMERA).also {
            it.frameHandler = detectionManager::processFrame
            it.isFrameProcessingEnabled = true
        }
    }
    // Leaving the screen stops the frames, the detector and the camera.
    DisposableEffect(Unit) {
        onDispose {
            // Frames are stopped before the detector is cleaned up, so no frame is passed on to it
            // while it is being torn down.
            cameraManager.isFrameProcessingEnabled = false
            detectionManager.cleanup()
            cameraManager.cleanup()
        }
    }

    var cameraFailed by remember { mutableStateOf(false) }
    var detectionReady by remember { mutableStateOf(false) }
    var delayPassed by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }
    var uploadFailed by remember { mutableStateOf(false) }
    val instruction by detectionManager.currentInstruction.collectAsState()
    val autoDetection by detectionManager.isAutoDetectionEnabled.collectAsState()
    val isCameraReady by cameraManager.isInitialized.collectAsState()

    // Both auto and manual captures end up here; the isSubmitting guard drops a second call while
    // one upload is running, and turning frame processing off keeps the detector from firing
    // another auto-capture during the upload.
    val capture: (String) -> Unit = capture@{ mode ->
        if (isSubmitting) return@capture
        isSubmitting = true
        uploadFailed = false
        cameraManager.isFrameProcessingEnabled = false
        cameraManager.captureSelfieJpeg { jpeg ->
            scope.launch {
                val next = try {
                    // A failed photo (null JPEG) and a refused upload (ApiException) both leave
                    // next null and take the failure branch.
                    jpeg?.let { FaceApiClient.uploadSelfie(DiditSdk.getSessionToken().orEmpty(), it, mode, context) }
                } catch (e: ApiException) {
                    null
                }
                if (next != null) {
                    onAdvance(next)
                } else {
                    // Resetting the detector and turning frames back on lets auto-capture fire
                    // again, while uploadFailed keeps the manual button visible.
                    isSubmitting = false
                    uploadFailed = true
                    detectionManager.reset()
                    cameraManager.isFrameProcessingEnabled = true
                }
            }
        }
    }

    LaunchedEffect(Unit) {
        // Results arrive on the detector's thread; the capture runs on the screen's.
        detectionManager.onAutoCapture = { scope.launch { capture(CAPTURE_AUTO) } }
        // detectionReady is set only after initialize returns, so the button for a screen without
        // auto-detection waits until the manager has said whether it can run.
        detectionManager.initialize(context)
        detectionReady = true
    }
    LaunchedEffect(Unit) {
        // The manual button appears after the manager's own delay even if auto-detection is still
        // running.
        delay(detectionManager.manualButtonDelay)
        delayPassed = true
    }

    // The circle's border takes the accent colour only while the detector says hold on or
    // recognised.
    val aligned = instruction == FaceInstruction.HOLD_ON || instruction == FaceInstruction.RECOGNISED
    // For example, before the delay, with no failed upload, detection initialized and
    // auto-detection off: false || false || (true && true) gives true, so the button shows at
    // once.
    val showManualButton = delayPassed || uploadFailed || (detectionReady && !autoDetection)

    ScreenContainer {
        FeatureStepsHeader(currentStep, totalSteps, onClose = onClose)

        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.face_selfie_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(
                    when {
                        // A camera failure wins over a missing permission, which wins over the
                        // detector's instruction.
                        cameraFailed -> R.string.face_camera_unavailable
                        !hasPermission -> R.string.face_camera_permission
                        else -> instruction.textResId
                    },
                ),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
            )
            // With no permission or a failed camera, the preview is hidden; a camera failure
            // reported here switches the message to camera unavailable.
            SelfiePreviewCircle(
                cameraManager = cameraManager,
                showPreview = hasPermission && !cameraFailed,
                onCameraFailed = { cameraFailed = true },
                modifier = Modifier.border(4.dp, if (aligned) ThemeManager.button1 else ThemeManager.surface2, CircleShape),
            )
            if (uploadFailed) {
                Text(
                    text = stringResource(R.string.face_upload_failed),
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
            if (!hasPermission) {
                PrimaryButton(
                    text = stringResource(R.string.face_allow_camera),
                    onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else if (showManualButton || isSubmitting) {
                // Also shown while an auto-capture uploads, so its loading state appears even
                // before the delay; it stays disabled until the camera is ready and while
                // submitting, and tells the detector about the manual capture before calling
                // capture.
                PrimaryButton(
                    text = stringResource(R.string.face_take_photo),
                    onClick = {
                        detectionManager.handleManualCapture()
                        capture(CAPTURE_MANUAL)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isCameraReady && !isSubmitting,
                    loading = isSubmitting,
                )
            }
            PoweredByView()
        }
    }
}

/**
 * Sent to the server as the selfie's capture_mode field.
 */
private const val CAPTURE_AUTO = "auto"
private const val CAPTURE_MANUAL = "manual"
