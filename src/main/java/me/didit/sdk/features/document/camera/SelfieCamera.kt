package me.didit.sdk.features.document.camera

import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The front camera's preview in a circle, for a selfie: [cameraManager]'s session starts with the
 * preview view and [onCameraFailed] is told when it cannot. Without [showPreview] the circle holds
 * [content]; [modifier] comes after the circle's own clip and background.
 */
@Composable
internal fun SelfiePreviewCircle(
    cameraManager: CameraManager,
    showPreview: Boolean,
    onCameraFailed: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    Box(
        modifier = Modifier
            .size(DiditDimensions.faceCircleDiameter)
            .clip(CircleShape)
            .background(ThemeManager.surface2)
            .then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (showPreview) {
            AndroidView(
                factory = { viewContext ->
                    PreviewView(viewContext).also { preview ->
                        cameraManager.setupAndStartSession(lifecycleOwner, preview) { onCameraFailed() }
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            content()
        }
    }
}

/** Takes the selfie as a JPEG for upload; a still that could not be taken falls back to the frame the preview shows. */
internal fun CameraManager.captureSelfieJpeg(onJpeg: (ByteArray?) -> Unit) = capturePhoto { bitmap, _ ->
    onJpeg((bitmap ?: capturePreviewBitmap())?.let { ImageProcessor.compressForFileUpload(it) })
}
