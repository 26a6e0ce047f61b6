package me.didit.sdk.testing

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The types of the files a system picker returns; their bytes are registered with the resolver. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri) = types[uri.lastPathSegment]

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0

    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "me.didit.sdk.test.picked"
        val types = mutableMapOf<String, String>()

        fun install() {
            Robolectric.setupContentProvider(PickedFiles::class.java, AUTHORITY)
        }
    }
}

/**
 * Taps the upload card (its "Allowed formats" line, also when scrolled out of view), chooses
 * [option] in its dialog and answers the picker it opens with the file [name].
 */
fun pickFile(compose: ComposeTestRule, flow: FlowRunner, option: String, name: String, mime: String, data: ByteArray) {
    PickedFiles.types[name] = mime
    compose.onNodeWithText("Allowed formats", substring = true).performSemanticsAction(SemanticsActions.OnClick)
    flow.waitFor { compose.onAllNodesWithText(option).fetchSemanticsNodes().isNotEmpty() }
    compose.onNodeWithText(option).performClick()
    var answered = false
    flow.waitFor {
        flow.scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult ?: return@onActivity
            val uri = Uri.parse("content://${PickedFiles.AUTHORITY}/$name")
            shadowOf(activity.contentResolver).registerInputStream(uri, data.inputStream())
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            answered = true
        }
        answered
    }
}

/** A black JPEG photo of [width] x [height] pixels. */
fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it)
}.toByteArray()
