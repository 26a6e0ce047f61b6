/*
 * Checks under Robolectric, with native graphics so the window really draws, that a white label
 * changes what PrimaryButton paints and that a click reaches its callback. The test applies a
 * label through ThemeManager, renders the button inside DiditTheme, clicks it by its text, then
 * draws the activity's decor view into a bitmap and reads one pixel inside the button.
 */
package me.didit.sdk.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import me.didit.sdk.models.session.WhiteLabelConfig
import me.didit.sdk.models.session.WhiteLabelCustomizationRaw
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditTheme
import me.didit.sdk.ui.theme.ThemeManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemedButtonTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * ThemeManager is called as a shared object, so the green applied by the test would otherwise
     * carry into later tests; this puts back a config whose primary colour is DiditColors.button1.
     */
    @After
    fun restoreTheme() = ThemeManager.applyWhiteLabel(WhiteLabelConfig(primaryColor = DiditColors.button1))

    @Test
    fun whiteLabelColoursThePrimaryButtonAndAClickReachesItsCallback() {
        ThemeManager.applyWhiteLabel(
            WhiteLabelConfig.from(WhiteLabelCustomizationRaw(primaryColor = "#00C853", backgroundColor = "zzz"))
        )
        var clicks = 0
        compose.setContent { DiditTheme { PrimaryButton(text = "Go on", onClick = { clicks++ }) } }

        compose.onNodeWithText("Go on").performClick()
        compose.waitForIdle()
        assertEquals(1, clicks)

        val bounds = compose.onNodeWithText("Go on").fetchSemanticsNode().boundsInWindow
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val pixel = bitmap.getPixel(bounds.left.toInt() + 12, bounds.center.y.toInt())
        // "#00C853" read as a six-digit colour gets an opaque alpha, giving 0xFF00C853, and
        // getPixel returns ARGB as an Int, hence toInt.
        assertEquals(0xFF00C853.toInt(), pixel)
        // An unreadable colour leaves the default in place.
        assertEquals(0xFFFEFEFE.toInt(), ThemeManager.background.value.shr(32).toInt())
    }
}
