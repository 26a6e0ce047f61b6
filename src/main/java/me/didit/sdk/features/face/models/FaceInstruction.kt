package me.didit.sdk.features.face.models

import androidx.annotation.StringRes
import me.didit.sdk.R

/** What the selfie screen tells the user while it looks for their face. */
enum class FaceInstruction(@StringRes val textResId: Int) {
    PLACE_HEAD(R.string.face_instruction_place_head),
    /** Without auto-detection: the user takes the photo. */
    PLACE_HEAD_PHOTO(R.string.face_instruction_place_head_photo),
    FACE_CAMERA(R.string.face_instruction_face_camera),
    HOLD_ON(R.string.face_instruction_hold_on),
    MOVE_CLOSER(R.string.face_instruction_move_closer),
    RECOGNISED(R.string.face_instruction_recognised),
}
