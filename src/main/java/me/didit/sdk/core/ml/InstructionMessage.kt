/*
 * Pairs each capture-screen instruction with its string resource, so the screen picks its text by
 * enum value.
 */
package me.didit.sdk.core.ml

import androidx.annotation.StringRes
import me.didit.sdk.R

/** What the capture screen tells the user while scanning a document. */
internal enum class InstructionMessage(@StringRes val textResId: Int) {
    LOADING(R.string.document_capture_loading),
    /**
     * The front and back sides of a document use separate prompts.
     */
    PLACE_DOCUMENT(R.string.document_camera_front_instruction),
    PLACE_DOCUMENT_BACK(R.string.document_camera_back_instruction),
    HOLD_STILL(R.string.document_capture_hold_still),
    MOVE_AWAY(R.string.document_capture_move_away),
    MOVE_CLOSER(R.string.document_capture_move_closer),
    MOVE_LEFT(R.string.document_capture_move_left),
    MOVE_RIGHT(R.string.document_capture_move_right),
    MOVE_UP(R.string.document_capture_move_up),
    MOVE_DOWN(R.string.document_capture_move_down),
    CAPTURED(R.string.document_capture_captured),

    // Image quality issues (ImageQualityAnalyzer)
    TOO_DARK(R.string.document_capture_too_dark),
    /**
     * ImageQualityAnalyzer tests darkness, then glare, then blur, and returns only the first that
     * fails, so a dark frame never reports GLARE or BLURRY.
     */
    GLARE(R.string.document_capture_glare),
    BLURRY(R.string.document_capture_blurry),
}
