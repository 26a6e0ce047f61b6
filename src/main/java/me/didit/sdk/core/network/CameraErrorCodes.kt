/*
 * Holds string codes for camera, capture and detector events. Each constant's value is exactly its
 * own name, so a code reads the same whether it is logged, sent or matched as text, and a new
 * entry should keep that pattern.
 */
package me.didit.sdk.core.network

object CameraErrorCodes {
    const val CAMERA_TIMEOUT = "CAMERA_TIMEOUT"
    const val PHOTO_BLOB_NULL = "PHOTO_BLOB_NULL"
    const val CAPTURE_PROCESS_DEATH = "CAPTURE_PROCESS_DEATH"
    const val CAMERA_RECOVERED_AFTER_STALL = "CAMERA_RECOVERED_AFTER_STALL"
    const val FRONT_CAMERA_SELFIE_RECOVERED_AFTER_RETRY = "FRONT_CAMERA_SELFIE_RECOVERED_AFTER_RETRY"
    const val WORKER_SERVICE_ERROR = "WORKER_SERVICE_ERROR"
    const val NO_VIDEO_BLOBS = "NO_VIDEO_BLOBS"
    const val UNEXPECTED_CAMERA_ERROR = "UNEXPECTED_CAMERA_ERROR"
    const val NO_PERMISSIONS_GIVEN = "NO_PERMISSIONS_GIVEN"
    const val DETECTOR_ENGINE_SELECTED = "DETECTOR_ENGINE_SELECTED"
    const val DETECTOR_INFERENCE_LATENCY = "DETECTOR_INFERENCE_LATENCY"
    const val DETECTOR_ENGINE_CANDIDATE_INIT_FAILED = "DETECTOR_ENGINE_CANDIDATE_INIT_FAILED"
}
