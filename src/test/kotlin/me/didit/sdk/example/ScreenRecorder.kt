package me.didit.sdk.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.io.File

/**
 * What the example hosts do instead of a person: print the text of each new screen, save a
 * screenshot of it, and tap the given button texts in turn when they show.
 */
class ScreenRecorder(private val compose: ComposeTestRule, private val name: String) {
    private val outDir = File("target/example").apply { mkdirs() }
    private var last: List<String> = emptyList()
    private var count = 0
    private val taps = ArrayDeque(System.getProperty("example.taps").orEmpty().split(';').filter { it.isNotBlank() })

    /** Records the screen when its text changed; returns true when something happened. */
    fun step(activity: Activity?): Boolean {
        val texts = runCatching {
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
        }.getOrDefault(emptyList())
        if (texts.isEmpty() || texts == last) return tap()
        last = texts
        count++
        println("---- $name screen $count ----")
        texts.forEach { println("  $it") }
        activity?.window?.decorView?.let { root ->
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(outDir, "$name-$count.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (screenshot ${file.path})")
        }
        return true
    }

    private fun tap(): Boolean {
        val next = taps.firstOrNull() ?: return false
        val nodes = compose.onAllNodesWithText(next)
        if (nodes.fetchSemanticsNodes().isEmpty()) return false
        println("  [tap \"$next\"]")
        nodes[0].performClick()
        taps.removeFirst()
        return true
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
