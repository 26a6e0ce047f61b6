package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** How a document image may be taken: scanned with the camera or uploaded from the device. */
enum class ImageCaptureMethod {
    @SerializedName("camera_scan")
    CAMERA_SCAN,

    @SerializedName("upload")
    UPLOAD,
}
