/*
 * Closes the camera menu and then switches to the chosen camera.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

import me.didit.sdk.features.document.camera.CameraOption

internal class SwitchCameraAction(
    private val onSwitchCamera: (CameraOption) -> Unit,
    private val option: CameraOption,
    private val showCameraMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The menu is hidden before the switch callback runs, so it is already closed when the
        // callback sees the new option.
        showCameraMenu.value = false
        onSwitchCamera(option)
    }
}
