/*
 * Counts visible camera screens in Compose state so readers of forcesLightSystemBarIcons
 * recompose; each appearance call needs a matching disappearance, and decrements stop at zero.
 */
package me.didit.sdk.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object StatusBarAppearanceState {
    var activeCameraScreens by mutableStateOf(0)
        private set

    val forcesLightSystemBarIcons: Boolean
        get() = activeCameraScreens > 0

    fun cameraScreenAppeared() {
        activeCameraScreens += 1
    }

    fun cameraScreenDisappeared() {
        activeCameraScreens = (activeCameraScreens - 1).coerceAtLeast(0)
    }
}
