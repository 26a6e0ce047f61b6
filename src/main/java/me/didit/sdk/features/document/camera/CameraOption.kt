package me.didit.sdk.features.document.camera

import androidx.camera.core.CameraSelector

/** A camera of the device the user can switch to; [label] is what the camera menu shows. */
class CameraOption(
    val id: String,
    val label: String,
    val selector: CameraSelector,
    val isFront: Boolean,
)

/** A camera as enumeration finds it, before it is labelled. */
internal data class CameraOptionDescriptor(val id: String, val isFront: Boolean)

/** A camera with its menu label. */
internal data class CameraOptionLabel(val id: String, val label: String, val isFront: Boolean)
