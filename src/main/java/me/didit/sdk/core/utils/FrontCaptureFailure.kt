package me.didit.sdk.core.utils

/**
 * Why the internal front-camera capture did not yield a bitmap. Each value carries
 * a snake_case [wireValue] tag.
 */
enum class FrontCaptureFailure(
    /** Snake_case tag for this failure. */
    val wireValue: String
) {
    /** `CAMERA` permission not granted. */
    NO_CAMERA_PERMISSION("no_camera_permission"),

    /** Camera service unavailable. */
    CAMERA_SERVICE_UNAVAILABLE("camera_service_unavailable"),

    /** No front-facing camera found. */
    NO_FRONT_CAMERA("no_front_camera"),

    /**
     * The camera list could not be read reliably. A front camera may exist, so
     * this is distinct from a provably absent one (NO_FRONT_CAMERA) and is
     * retryable — unlike the terminal NO_FRONT_CAMERA.
     */
    CAMERA_ENUMERATION_FAILED("camera_enumeration_failed"),

    /** Front camera disconnected while opening. */
    CAMERA_OPEN_DISCONNECTED("camera_open_disconnected"),

    /** Front camera reported a fatal open error. */
    CAMERA_OPEN_ERROR("camera_open_error"),

    /** Front camera did not open within the open timeout. */
    CAMERA_OPEN_TIMEOUT("camera_open_timeout"),

    /** Capture-session configuration failed. */
    SESSION_CONFIGURE_FAILED("session_configure_failed"),

    /** Capture-session configuration timed out. */
    SESSION_CONFIGURE_TIMEOUT("session_configure_timeout"),

    /** No JPEG output size available on the front camera. */
    NO_JPEG_OUTPUT_SIZE("no_jpeg_output_size"),

    /** A still-capture request failed. */
    CAPTURE_FAILED("capture_failed"),

    /** The capture did not complete within the capture timeout. */
    CAPTURE_TIMEOUT("capture_timeout"),

    /** No image was delivered. */
    NO_IMAGE_DELIVERED("no_image_delivered"),

    /** Captured JPEG frame could not be decoded to a bitmap. */
    IMAGE_DECODE_FAILED("image_decode_failed"),

    /** A camera access exception was raised. */
    CAMERA_ACCESS_EXCEPTION("camera_access_exception"),

    /** Unexpected SDK-side failure. */
    UNEXPECTED_EXCEPTION("unexpected_exception")
}
